package com.pelnenix.util.analytics

enum class TrackedActionType {
    EVENT_PAGE_VIEWED,
    EMBEDDED_VIDEO_VIEWED
}

/**
 * Parameter keys, and the view types given as values of VIEW_TYPE.
 */
enum class TrackedParameterType {
    VIEW_TYPE,
    VIEW_TYPE_LIST,
    VIEW_TITLE,
    ACTION_CONTEXT,
    ENTITY_TABLE_NAME,
    ENTITY_OID
}

enum class TrackedParameterContext {
    ACTION_CONTEXT_DETAIL
}

/**
 * The parameters of one tracked action, in the order they were put.
 */
class TrackedParameterMap : LinkedHashMap<TrackedParameterType, String>()
