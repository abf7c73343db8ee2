package com.dormelio.gui.dnd;
