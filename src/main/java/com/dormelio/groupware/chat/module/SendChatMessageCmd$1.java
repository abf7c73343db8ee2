package com.dormelio.groupware.chat.module;
