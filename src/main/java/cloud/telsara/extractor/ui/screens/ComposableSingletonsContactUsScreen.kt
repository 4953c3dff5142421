package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark

// Shared composable lambdas used by ContactUsScreen.
object ComposableSingletonsContactUsScreen {
  // Content of the "send e-mail" outlined button.
  internal val sendEmailButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Outlined.Email, contentDescription = null, tint = TelsaRaTealDark)
      Spacer(Modifier.size(8.dp))
      Text(text = "إرسال بريد", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
  }
}
