package com.fenlelor.pet

import androidx.compose.ui.graphics.Color

/** 主题色：输入框、进度条等 */
val ThemeColor = Color(0xFFFF7A2E)

/** 按钮与弹窗标题色 */
val ButtonColor = Color(0xFFD9480F)
