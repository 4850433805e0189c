/*
 * Draws one row of a template list. The invoke composable lays out a colored dot, the template's
 * name and four icon buttons, followed by a color picker that appears only while this template is
 * the one held in selectedColorTemplate. Each button's click handler and icon come from separate
 * objects built from the constructor values and cast to function types, and each handler is
 * remembered against its inputs. The scope, userPrefs and hasInteracted values go to the move and
 * delete handlers, while selectedColorTemplate is shared by the color handler and the picker.
 */
package com.example.ui.components

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.repository.UserPreferencesRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own, since every value used while drawing comes from the constructor, so
 * an instance draws exactly one template.
 */
class ManageNotesTemplateItemContent(
    private val template: String,
    private val badgeColor: Color?,
    private val templates: List<String>,
    private val scope: CoroutineScope,
    private val userPrefs: UserPreferencesRepository,
    private val hasInteracted: MutableState<Boolean>,
    private val selectedColorTemplate: MutableState<String?>,
    private val customHex: String
) {
    /**
     * FlowRow needs the ExperimentalLayoutApi opt-in, and this method must run inside composition
     * because it reads the theme and remembers handlers.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Weight 1f gives the dot and name all the width left after the fixed-size
                // buttons, so a long name is cut with an ellipsis instead of pushing the buttons
                // out of the row.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A null badgeColor falls back to the theme's primary color, so the dot is
                    // always drawn.
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(badgeColor ?: MaterialTheme.colorScheme.primary)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = template,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // indexOf returns the first equal entry, so duplicate names all get the first
                    // copy's index, and a missing template gives -1. For a list of three, index 0
                    // disables up, index 2 disables down and index 1 enables both. At -1, up is
                    // disabled and down stays enabled.
                    val index = templates.indexOf(template)
                    IconButton(
                        onClick = remember(index, templates, template, scope, userPrefs) {
                            ManageNotesTemplateMoveUp(
                                index,
                                templates,
                                template,
                                scope,
                                hasInteracted,
                                userPrefs
                            ) as (() -> Unit)
                        },
                        modifier = Modifier.size(48.dp),
                        enabled = index > 0,
                        content = ManageNotesTemplateMoveUpIcon(index) as (@Composable
                            (() -> Unit))
                    )
                    IconButton(
                        onClick = remember(index, templates, template, scope, userPrefs) {
                            ManageNotesTemplateMoveDown(
                                index,
                                templates,
                                template,
                                scope,
                                hasInteracted,
                                userPrefs
                            ) as (() -> Unit)
                        },
                        modifier = Modifier.size(48.dp),
                        enabled = index < templates.size - 1,
                        content = ManageNotesTemplateMoveDownIcon(
                            index,
                            templates
                        ) as (@Composable (() -> Unit))
                    )
                    IconButton(
                        onClick = remember(template) {
                            ManageNotesTemplateSelect(
                                template,
                                selectedColorTemplate
                            ) as (() -> Unit)
                        },
                        modifier = Modifier.size(48.dp),
                        content = ManageNotesTemplateColorIcon(badgeColor) as (@Composable
                            (() -> Unit))
                    )
                    IconButton(
                        onClick = remember(scope, userPrefs, template) {
                            ManageNotesTemplateDelete(
                                scope, userPrefs,
                                template
                            ) as (() -> Unit)
                        },
                        modifier = Modifier.size(48.dp),
                        content = ManageNotesTemplateDeleteIcon() as (@Composable (() -> Unit))
                    )
                }
            }

            // Color choices are shown only for the template currently selected for recoloring
            if (selectedColorTemplate.value == template) {
                // Reading selectedColorTemplate.value in the condition above makes this item
                // recompose when the selection moves to or away from this template.
                Spacer(modifier = Modifier.height(8.dp))
                // The picker content is built from customHex and the same holders as the buttons.
                // FlowRow wraps the choices onto new lines with 6 dp gaps in both directions.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = ManageNotesTemplateFlowItems(
                        customHex,
                        scope,
                        userPrefs,
                        template,
                        selectedColorTemplate
                    ) as (@Composable FlowRowScope.() -> Unit)
                )
            }
        }
    }
}
