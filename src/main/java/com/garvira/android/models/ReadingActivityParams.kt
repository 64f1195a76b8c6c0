/*
 * Holds one immutable set of reading-activity query options: the source, a sort key defaulting to
 * FORM, an optional form id and list filters that all start empty.
 */
package com.garvira.android.models

data class ReadingActivityParams(
    val readingActivitySource: ReadingActivitySource,
    val sortKey: ReadingActivitySortKey = ReadingActivitySortKey.FORM,
    val colors: List<ReadingActivityFilter.Color> = emptyList(),
    val annotationKinds: List<ReadingActivityFilter.AnnotationKind> = emptyList(),
    val types: List<ReadingActivityFilter.Type> = emptyList(),
    val formId: String? = null,
    val teacherIds: List<String> = emptyList(),
    val studentIds: List<String> = emptyList(),
    val memberIds: List<String> = emptyList(),
    val groupIds: List<String> = emptyList(),
    val courseIds: List<String> = emptyList()
)
