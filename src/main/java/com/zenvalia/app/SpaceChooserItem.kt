/*
 * Renders one memorial-space option as a row and has no click handling of its own; the caller
 * supplies both the space to show and the currently selected one.
 */
package com.zenvalia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvalia.app.data.MemorialSpace

// One entry of the space chooser: a round icon badge (highlighted when the
// space is the current one), followed by the space's label and subtitle.
@Composable
internal fun SpaceChooserItem(
    space: MemorialSpace,
    current: MemorialSpace,
) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(if (space == current) Sage else Soft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                when (space) {
                    MemorialSpace.LAWN -> "🌿"
                    MemorialSpace.GARDEN -> "🌳"
                    MemorialSpace.COLUMBARIUM -> "▦"
                    MemorialSpace.MAUSOLEUM -> "🏛"
                },
                fontSize = 20.sp,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(space.label, fontWeight = FontWeight.SemiBold)
            // The subtitle is smaller and tinted Sage so it reads as secondary to the bold label
            // above it.
            Text(space.subtitle, color = Sage, fontSize = 12.sp)
        }
    }
}
