package com.pelranor.guidewave.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底部导航项数据模型。
 *
 * 只是纯数据（路由 + 标签 + 图标 + 是否可用）。
 */
data class BottomNavItem(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector,
    val enabled: Boolean = true,
)
