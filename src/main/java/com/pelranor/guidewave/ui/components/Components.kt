package com.pelranor.guidewave.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelranor.guidewave.R
import com.pelranor.guidewave.ui.theme.BrandDeep
import com.pelranor.guidewave.ui.theme.BrandPrimary
import com.pelranor.guidewave.ui.theme.CardBorderColor
import com.pelranor.guidewave.ui.theme.PillShape
import com.pelranor.guidewave.ui.theme.RadiusCard

/** The bottom tabs. A disabled item shows but cannot be picked. */
@Composable
fun GuideWaveBottomNav(
    items: List<BottomNavItem>,
    currentRoute: String?,
    onNavigate: (String) -> Unit,
) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        items.forEach { item ->
            val label = stringResource(item.labelRes)
            NavigationBarItem(
                selected = item.route == currentRoute,
                onClick = { onNavigate(item.route) },
                icon = { Icon(item.icon, contentDescription = label) },
                label = { Text(label) },
                enabled = item.enabled,
            )
        }
    }
}

/** White rounded card with the app's thin border. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(RadiusCard.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, CardBorderColor),
        content = content,
    )
}

/** Round avatar with the first letters of up to two words of [name]. */
@Composable
fun InitialsAvatar(
    name: String,
    containerColor: Color = BrandPrimary.copy(alpha = 0.12f),
    contentColor: Color = BrandPrimary,
    modifier: Modifier = Modifier,
) {
    val initials = name.split(' ').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }
    Box(
        modifier = modifier.size(40.dp).background(containerColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials, color = contentColor, fontWeight = FontWeight.SemiBold)
    }
}

/** Title row with a back arrow. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.screen_header_back))
        }
        Text(title, color = BrandDeep, style = MaterialTheme.typography.titleLarge)
    }
}

/** Small coloured label. */
@Composable
fun StatusPill(
    text: String,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    Text(
        text,
        modifier = modifier.background(containerColor, PillShape).padding(horizontal = 10.dp, vertical = 3.dp),
        color = contentColor,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Error text on the error container. */
@Composable
fun ErrorBanner(message: String, modifier: Modifier = Modifier) {
    Text(
        message,
        modifier = modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(12.dp))
            .padding(12.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Full-width button that shows a spinner instead of its text while [loading]. */
@Composable
fun LoadingButton(
    text: String,
    loading: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(height),
        enabled = enabled && !loading,
        colors = colors,
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
        } else {
            Text(text)
        }
    }
}
