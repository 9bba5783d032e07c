package com.elredex.core.designsystem.theme

/** Theme mode selection. */
enum class C0reThemeMode { SYSTEM, LIGHT, DARK }
