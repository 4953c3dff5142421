/*
 * Groups the base numbers by country through PhoneCountryClassifier and returns the country groups
 * it yields.
 */
package cloud.telsara.extractor.ui

import cloud.telsara.extractor.processing.CountryNumberGroup
import cloud.telsara.extractor.processing.PhoneCountryClassifier

import java.util.SortedSet

internal suspend fun groupBaseNumbers(
    baseNumbers: SortedSet<String>
): List<CountryNumberGroup> = PhoneCountryClassifier.group(baseNumbers)
