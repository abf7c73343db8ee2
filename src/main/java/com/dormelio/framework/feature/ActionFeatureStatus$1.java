package com.dormelio.framework.feature;
