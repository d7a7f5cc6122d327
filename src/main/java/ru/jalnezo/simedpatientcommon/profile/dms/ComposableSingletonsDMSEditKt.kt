/*
 * Holds reusable composable lambdas for the DMS edit screen, each a JVM field of a singleton
 * object, so every caller uses the same instance. They provide spinners, a cancel icon, a
 * placeholder field and the policy photo slot.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsDMSEditKt {

	@JvmField
	val progressIndicator = composableLambdaInstance { CircularProgressIndicator() }

	@JvmField
	val cancelEditIcon = composableLambdaInstance {
		Icon(Icons.Filled.Cancel, "Отменить редактирование")
	}

	@JvmField
	val disabledIianField = composableLambdaInstance<AnimatedVisibilityScope>  {
		OutlinedTextField(
			value = "",
			onValueChange = { },
			readOnly = true,
			enabled = false,
			label = { Text("СНИЛС") },
			supportingText = { Text("Помощь пациенту", style = MaterialTheme.typography.bodySmall) },
		)
	}

	@JvmField
	val smallProgressIndicator = composableLambdaInstance {
		// Size comes before padding, so the 36 dp box loses 5 dp on each side, which leaves 26 dp
		// for the ring and its 4 dp stroke.
		CircularProgressIndicator(modifier = Modifier
			.size(36.dp)
			.padding(5.dp), strokeWidth = 4.dp)
	}

	@JvmField
	val policyPhotoOrHint = composableLambdaInstanceNullable2 {
		if (it != null) Image(
			bitmap = it,
			contentDescription = null,
			modifier = Modifier.fillMaxWidth(.5f),
			contentScale = ContentScale.Fit
		)
		else Text("Вы можете добавить фото полиса ДМС (необязательно)", color = colorResource(id = R.color.placeholderText))
	}

}
