/*
 * Compose screens for picking between free use and a subscription, and for showing the current
 * plan next to purchasable plans. PlanChoiceScreen is a simple entry screen that hands both
 * choices straight to its caller's lambdas. SubscriptionScreen reads a MobileBootstrap: its
 * current plan and trial feed CurrentPlanCard, and its filtered plan list yields one PricingCard
 * each. Both cards turn raw feature keys into labels through featureLabel and share the
 * PlanFeature and SubscriptionMetric rows, while money and formatExpiry format prices and expiry
 * text. No state is kept here, and every user action leaves through the callbacks passed in.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.license.LicenseSummary
import cloud.telsara.extractor.mobile.MobileBootstrap
import cloud.telsara.extractor.mobile.MobilePlanInfo
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.components.PlatformIconBox
import cloud.telsara.extractor.ui.components.PlatformPageHeader
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.StatusPill
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaPrimaryDark
import cloud.telsara.extractor.ui.theme.TelsaRaPrimarySoft
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import cloud.telsara.extractor.ui.theme.Success
import cloud.telsara.extractor.ui.theme.SuccessPale

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Entry screen with an optional message card above two buttons. The buttons invoke onStartFree and
 * onActivateSubscription directly, with no checks, and versionName is shown centred at the bottom.
 */
@Composable
fun PlanChoiceScreen(
    versionName: String,
    message: String? = null,
    errorCode: String? = null,
    onStartFree: () -> Unit,
    onActivateSubscription: () -> Unit
) {
    // verticalScroll comes before navigationBarsPadding, so the padding sits inside the scrolled
    // content and the version line can scroll clear of the navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelsaRaBackground)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
    ) {
        PlatformPageHeader(
            title = "هيروبوت",
            subtitle = "استخراج وتنظيم جهات الاتصال"
        )
        Column(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("متابعة الاستخدام", color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // isNullOrBlank skips the card for null, empty and whitespace-only messages alike.
            if (!message.isNullOrBlank()) {
                SoftDashboardCard(highlighted = false) { Text(message, color = TelsaRaNavy, fontWeight = FontWeight.Bold) }
            }
            SoftDashboardCard {
                Text("يمكنك متابعة استخدام هيروبوت بالخطة المجانية أو إدخال كود تفعيل لديك.", color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(18.dp))
                PrimaryPlatformButton(
                    text = "المتابعة بالخطة المجانية",
                    onClick = onStartFree,
                    icon = Icons.Rounded.ArrowBack
                )
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = onActivateSubscription,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(53.dp),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, TelsaRaBorder)
                ) { Text("تفعيل باشتراك", fontWeight = FontWeight.Bold) }
            }
            Text(
                text = "الإصدار $versionName",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 18.dp),
                color = TelsaRaTextSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Shows the caller's current plan and then every purchasable plan. Buying passes the chosen
 * MobilePlanInfo to onSelectPlan, while every card's activate button shares the single onActivate.
 */
@Composable
fun SubscriptionScreen(
    bootstrap: MobileBootstrap,
    summary: LicenseSummary?,
    onSelectPlan: (MobilePlanInfo) -> Unit,
    onActivate: () -> Unit,
    onBack: () -> Unit
) {
    val plan = bootstrap.plan
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelsaRaBackground)
    ) {
        TelsaRaTopHeader(
            Icons.Rounded.ArrowBack,
            "العودة",
            onBack
        )
        // Only this inner column scrolls, so the back header above stays pinned while the plans
        // scroll under it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
        ) {
            PlatformPageTitle(
                title = "اختر خطتك",
                subtitle = "اختر الخطة المناسبة لك واستفد من جميع أدوات هيروبوت",
            )
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                CurrentPlanCard(bootstrap, summary)
                // Only the heading depends on isPaid; the pricing cards below are still listed for
                // paid users.
                if (!plan.isPaid) {
                    Text(
                        text = "الخطط المتاحة",
                        modifier = Modifier.padding(top = 4.dp),
                        color = TelsaRaNavy,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                // Hidden plans and any plan whose key equals "free" in any case are dropped, so
                // "FREE" is skipped but "free_trial" is kept. Highlighting uses contains, so both
                // "lifetime" and "lifetime_promo" get the highlighted card.
                bootstrap.plans.filter { it.isVisible && !it.key.equals("free", ignoreCase = true) }.forEach { item ->
                    PricingCard(item, highlighted = item.key.contains("lifetime", ignoreCase = true), onBuy = { onSelectPlan(item) }, onActivate = onActivate)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Summarises the active plan: an unlimited view for paid or unlimited plans, otherwise trial
 * usage, then the plan's known features.
 */
@Composable
private fun CurrentPlanCard(bootstrap: MobileBootstrap, summary: LicenseSummary?) {
    val plan = bootstrap.plan
    SoftDashboardCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Paid plans get the premium icon; unpaid ones get the account icon even when
            // isUnlimited is true.
            PlatformIconBox(if (plan.isPaid) Icons.Outlined.WorkspacePremium else Icons.Outlined.ManageAccounts)
            Column(Modifier.weight(1f)) {
                Text(plan.name, color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(if (plan.isPaid || plan.isUnlimited) "استخدام غير محدود" else "المزايا المتاحة ضمن خطتك", color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            StatusPill("خطتك الحالية", backgroundColor = SuccessPale, contentColor = Success)
        }
        Spacer(Modifier.height(18.dp))
        // Paid and unlimited plans are treated alike here, so an unpaid unlimited plan shows no
        // trial figures.
        if (plan.isPaid || plan.isUnlimited) {
            SubscriptionMetric("حد الاستخدام", "غير محدود")
            // The expiry row appears only when summary and its expiresAt are both non-null.
            summary?.expiresAt?.let { SubscriptionMetric("تاريخ الانتهاء", formatExpiry(it)) }
        } else {
            // When the trial is unavailable, only a placeholder line is shown and the remaining
            // row is hidden. With used 3 and limit 10 the first row reads "3 من 10".
            bootstrap.trial.let { trial ->
                SubscriptionMetric("الرصيد المجاني", if (trial.available) "${trial.used} من ${trial.limit}" else "يتم تحديثه عند الاتصال")
                if (trial.available) {
                    SubscriptionMetric("المتبقي", "${trial.remaining} جهة اتصال")
                }
            }
        }
        // mapNotNull drops keys featureLabel does not know, and distinct merges "groups" and
        // "communities", which share one label, into a single row.
        val features = plan.features.mapNotNull(::featureLabel).distinct()
        if (features.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            features.forEach { PlanFeature(it) }
        }
    }
}

/**
 * One purchasable plan: name, subtitle, pills and price on top, then features and the buy and
 * activate buttons.
 */
@Composable
private fun PricingCard(plan: MobilePlanInfo, highlighted: Boolean, onBuy: () -> Unit, onActivate: () -> Unit) {
    SoftDashboardCard(highlighted = highlighted) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(plan.name, color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(
                    text = when {
                        plan.key.equals("lifetime", ignoreCase = true) -> "دفعة واحدة"
                        plan.key.equals("annual", ignoreCase = true) -> "لمدة سنة كاملة"
                        else -> ""
                    },
                    color = TelsaRaTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                if (highlighted) {
                    Spacer(Modifier.height(5.dp))
                    StatusPill("الأكثر توفيراً", backgroundColor = SuccessPale, contentColor = Success)
                }
                // The server badge is shown only when non-blank, as a second pill under the
                // highlighted one.
                plan.badge?.takeIf { it.isNotBlank() }?.let { badge ->
                    Spacer(Modifier.height(5.dp))
                    StatusPill(badge, backgroundColor = TelsaRaPrimarySoft, contentColor = TelsaRaPrimaryDark)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // The struck-through old price is shown only when oldPrice is non-blank; the
                // current price below always renders, as a dash when blank.
                plan.oldPrice?.takeIf { it.isNotBlank() }?.let {
                    Text(money(plan.oldPrice, plan.currency), color = TelsaRaTextSecondary, textDecoration = TextDecoration.LineThrough, style = MaterialTheme.typography.bodyMedium)
                }
                Text(money(plan.price, plan.currency), color = TelsaRaPrimaryDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            }
        }
        Spacer(Modifier.height(16.dp))
        val features = plan.features.mapNotNull(::featureLabel).distinct()
        features.forEach { PlanFeature(it) }
        // The fallback note appears only when no feature key was recognised.
        if (features.isEmpty()) {
            Text("تُعرض تفاصيل المزايا وفق إعدادات الخطة الحالية.", color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        // The unlimited row is added after the feature list, so it can appear right under the
        // fallback note.
        if (plan.isUnlimited) PlanFeature("استخدام غير محدود")
        Spacer(Modifier.height(18.dp))
        PrimaryPlatformButton(
            text = "شراء الخطة",
            onClick = onBuy,
            icon = Icons.Outlined.WorkspacePremium
        )
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = onActivate,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, TelsaRaBorder)
        ) { Text("تفعيل", fontWeight = FontWeight.Bold) }
    }
}

/**
 * contentDescription is null because the check icon is decorative, so screen readers read only the
 * text.
 */
@Composable
private fun PlanFeature(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(19.dp), tint = Success)
        Text(text, color = TelsaRaNavy, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Label and value each take weight 1f, so each gets half the row minus the 10dp spacer, and a long
 * value wraps within its half.
 */
@Composable
private fun SubscriptionMetric(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = TelsaRaTextSecondary, modifier = Modifier.weight(1f))
        Spacer(Modifier.size(10.dp))
        Text(value, color = TelsaRaNavy, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
}

/**
 * Matching is exact and case-sensitive; any other key returns null, which callers drop through
 * mapNotNull.
 */
private fun featureLabel(feature: String): String? =
    when (feature) {
        "google_contacts" -> "الحفظ التلقائي لجهات اتصال جوجل"
        "groups", "communities" -> "المجموعات والمجتمعات"
        "labels" -> "التصنيفات"
        "export_excel" -> "تصدير Excel"
        "advanced_naming" -> "التسمية المتقدمة"
        "export_csv" -> "تصدير CSV"
        "export_vcf" -> "تصدير VCF"
        "extraction_all" -> "الاستخراج الشامل"
        "individual_chats" -> "استخراج المحادثات"
        "tutorials" -> "مكتبة الشروحات"
        "country_filter" -> "فلترة الدول"
        else -> null
    }

/**
 * A null or blank value becomes a dash. USD in any case is prefixed with a dollar sign, so
 * ("9.99", "usd") gives "$9.99". Other currencies follow the amount, so ("5", "EUR") gives "5
 * EUR".
 */
private fun money(value: String?, currency: String?): String {
    val amount = value?.takeIf { it.isNotBlank() } ?: "—"
    return when {
        // "$$amount" yields a literal dollar sign followed by the interpolated amount.
        currency.equals("USD", ignoreCase = true) -> "$$amount"
        else -> "$amount ${currency.orEmpty()}".trim()
    }
}

/**
 * Instant.parse accepts only ISO-8601 instants carrying a zone designator; any other input throws,
 * and getOrDefault then shows the raw string unchanged. Formatting uses the device's zone, so one
 * instant can fall on different calendar days on devices in different zones.
 */
private fun formatExpiry(value: String): String =
    runCatching {
        DateTimeFormatter.ofPattern("yyyy/MM/dd")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    }.getOrDefault(value)
