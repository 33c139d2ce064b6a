package com.elvetec.easytype.ui.components

/**
 * EditableContainer — пресет оболочки для поля ввода.
 * Flat      — без рамки.
 * Outlined  — с рамкой.
 */
enum class EditableContainer { Flat, Outlined }
