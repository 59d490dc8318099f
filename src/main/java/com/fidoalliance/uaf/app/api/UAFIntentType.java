package com.fidoalliance.uaf.app.api;

/**
 * Values of the "UAFIntentType" extra (FIDO UAF Client API, Android intent transport).
 */
public enum UAFIntentType {
    DISCOVER,
    DISCOVER_RESULT,
    CHECK_POLICY,
    CHECK_POLICY_RESULT,
    UAF_OPERATION,
    UAF_OPERATION_RESULT,
    UAF_OPERATION_COMPLETION_STATUS
}
