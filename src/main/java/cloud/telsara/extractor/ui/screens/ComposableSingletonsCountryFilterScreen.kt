/*
 * Holds the fixed composable lambdas for the country filter screen, for use as slot content: the
 * search field's icon and placeholder, button contents, and lazy-list items. Each one is a val on
 * the object, so it is built once and the same lambda instance is reused rather than created anew
 * on each call. Button contents take a RowScope receiver, so their pieces are laid out side by
 * side. List items take a LazyItemScope receiver, so they fit a lazy list's item blocks.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

// Shared composable lambdas used by CountryFilterScreen.
object ComposableSingletonsCountryFilterScreen {
  // Leading icon of the search field.
  internal val searchIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Outlined.Search, contentDescription = null, tint = TelsaRaTealDark)
  }

  // Placeholder of the search field.
  internal val searchPlaceholder: @Composable () -> Unit = {
      Text(text = "ابحث باسم الدولة أو مفتاحها")
  }

  /**
   * The icon has no tint, so it takes the enclosing button's content color. Its gap is 6.dp,
   * against 8.dp in the back button.
   */
  internal val selectAllButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null)
      Spacer(Modifier.size(6.dp))
      Text(text = "تحديد الكل", fontWeight = FontWeight.Bold)
  }

  /**
   * Text only, with no icon, so the button's width depends on the label alone.
   */
  internal val clearSelectionButtonContent: @Composable RowScope.() -> Unit = {
      Text(text = "إلغاء التحديد", fontWeight = FontWeight.Bold)
  }

  /**
   * The tint and text color are set explicitly, so they stay TelsaRaTealDark and TelsaRaNavy
   * whatever content color the enclosing button supplies.
   */
  internal val backToHomeButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = null, tint = TelsaRaTealDark)
      Spacer(Modifier.size(8.dp))
      Text(text = "العودة للرئيسية", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
  }

  // Message shown when no country matches the search.
  internal val noMatchMessage: @Composable () -> Unit = {
      Text(text = "لا توجد دولة مطابقة لعبارة البحث.", modifier = Modifier.fillMaxWidth(), color = TelsaRaTextSecondary, textAlign = TextAlign.Center)
  }

  /**
   * Passes the stored noMatchMessage lambda itself as the card's content, rather than wrapping it
   * in a new lambda.
   */
  internal val noMatchItem: @Composable LazyItemScope.() -> Unit = {
      SoftDashboardCard(content = noMatchMessage)
  }

  /**
   * A fixed 6.dp vertical gap, emitted as a list item of its own.
   */
  internal val rowSpacerItem: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(6.dp))
  }
}
