/*
 * Builds a scrollable support screen with two cards, one that opens a WhatsApp chat and one that
 * opens a mail app, each with a prefilled message. The WhatsApp card uses a wa.me link, and the
 * email card uses a mailto URI with ACTION_SENDTO. Both buttons build their Intent inside the
 * click lambda and pass it to openIntent. openIntent starts the activity and shows a Toast if the
 * launch throws. The screen's only navigation is the onBack callback wired to the header icon.
 */
package cloud.telsara.extractor.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PlatformSectionTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

/**
 * Digits-only form that goes straight into the wa.me path, so it must not contain a plus sign,
 * spaces or other separators, or the link will not resolve to a chat.
 */
private const val SUPPORT_PHONE_WA = "000000000000"

/**
 * Shown only as the card subtitle and never parsed, so it can be formatted freely without
 * affecting the link.
 */
private const val SUPPORT_PHONE_DISPLAY = "+000 00 000 0000"

/**
 * Used both as the visible subtitle and as the mailto address, so changing it updates the label
 * and the recipient together.
 */
private const val SUPPORT_EMAIL = "support@contact.example"

/**
 * Shared body text for both channels. It is percent-encoded at each use, so the Arabic letters and
 * spaces survive inside the URI query.
 */
private const val SUPPORT_MESSAGE = "اتواصل معكم بخصوص تطبيق هيروبوت لحفظ جهات الاتصال"

/**
 * شاشة اتصل بنا: دعم مباشر عبر واتساب وبريد إلكتروني مع رسالة واضحة للدعم.
 */
@Composable
fun ContactUsScreen(
    onBack: () -> Unit
) {

    // Captured once during composition so the click lambdas below can launch activities and show
    // Toasts.
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelsaRaBackground)
    ) {

        TelsaRaTopHeader(
            icon = Icons.Rounded.ArrowBack,
            contentDescription = "العودة",
            onAction = onBack
        )

        // The scroll state is remembered, so the scroll position survives recomposition.
        // Navigation-bar padding keeps the last card clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
        ) {

            PlatformPageTitle(
                title = "اتصل بنا",
                subtitle = "يسعدنا مساعدتك بخصوص تطبيق هيروبوت"
            )

            // spacedBy places 14dp between the two cards and the trailing spacer.
            Column(
                modifier = Modifier
                    .padding(horizontal = 18.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {

                SoftDashboardCard {
                    PlatformSectionTitle(
                        icon = Icons.Outlined.Chat,
                        title = "واتساب",
                        subtitle = SUPPORT_PHONE_DISPLAY
                    )

                    Spacer(Modifier.height(16.dp))

                    Text(
                        text = "سيتم فتح المحادثة مع رسالة جاهزة، ويمكنك تعديلها قبل الإرسال.",
                        color = TelsaRaTextSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Spacer(Modifier.height(18.dp))

                    // Uri.encode turns each space into %20 and each non-ASCII letter into UTF-8
                    // percent escapes before the text is appended as the text parameter. Without
                    // this, characters such as & or ? in the message would split the query.
                    PrimaryPlatformButton(
                        text = "تواصل عبر واتساب",
                        icon = Icons.Outlined.Chat,
                        onClick = {

                            val encodedMessage = Uri.encode(SUPPORT_MESSAGE)

                            val uri = Uri.parse(
                                "https://wa.me/$SUPPORT_PHONE_WA?text=$encodedMessage"
                            )

                            openIntent(
                                context = context,
                                intent = Intent(Intent.ACTION_VIEW, uri),
                                fallbackMessage = "تعذر فتح واتساب على هذا الجهاز."
                            )
                        }
                    )
                }

                SoftDashboardCard {
                    PlatformSectionTitle(
                        icon = Icons.Outlined.Email,
                        title = "البريد الإلكتروني",
                        subtitle = SUPPORT_EMAIL
                    )

                    Spacer(Modifier.height(16.dp))

                    Text(
                        text = "سيتم فتح تطبيق البريد مع العنوان والرسالة جاهزين.",
                        color = TelsaRaTextSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    Spacer(Modifier.height(18.dp))

                    // ACTION_SENDTO with a mailto scheme matches only apps that handle that
                    // scheme. Subject and body are encoded separately so the & between them stays
                    // the only parameter separator.
                    OutlinedButton(
                        onClick = {

                            val subject = Uri.encode("تطبيق هيروبوت لحفظ جهات الاتصال")
                            val body = Uri.encode(SUPPORT_MESSAGE)

                            val uri = Uri.parse(
                                "mailto:${SUPPORT_EMAIL}?subject=$subject&body=$body"
                            )

                            openIntent(
                                context = context,
                                intent = Intent(Intent.ACTION_SENDTO, uri),
                                fallbackMessage = "لم يتم العثور على تطبيق بريد مناسب."
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(53.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(
                            width = 1.dp,
                            color = TelsaRaBorder
                        )
                    ) {
                        Text(
                            text = "إرسال بريد إلكتروني"
                        )
                    }
                }

                // Adds bottom space after the cards so the last button does not sit flush against
                // the scroll end.
                Spacer(Modifier.height(22.dp))
            }
        }
    }
}

/**
 * يفتح Intent ويعرض رسالة بسيطة عند الفشل بسبب عدم وجود تطبيق مناسب.
 */
private fun openIntent(
    context: Context,
    intent: Intent,
    fallbackMessage: String
) {

    // runCatching wraps only the launch, so any exception from startActivity, such as no activity
    // matching the Intent, is turned into the Toast instead of crashing the screen.
    runCatching {
        context.startActivity(intent)
    }.onFailure {
        // The Toast uses the caller's channel-specific text, so each button reports its own
        // failure reason.
        Toast.makeText(context, fallbackMessage, Toast.LENGTH_SHORT).show()
    }
}
