/*
 * Names the two plan kinds a subscription can be: FREE or LICENSED.
 */
package cloud.telsara.extractor.subscription

enum class SubscriptionPlan {
    FREE,
    LICENSED
}
