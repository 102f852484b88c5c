package com.ellefen.lanlaren.adapter;

import java.util.logging.Logger;

import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

/**
 * Base of an adapter's error factory: the errors and notices the framework raises for every
 * adapter. Adapters add their own factories in a subclass.
 */
public class AdapterImpl {
    public Logger logger;

    public AdapterImpl(Logger logger) {
        this.logger = logger;
    }

    public AdapterException alreadyOpenError() {
        return ErrorFactory.create(ErrorFactory.ALREADY_OPEN);
    }

    public AdapterException notOpenError() {
        return ErrorFactory.create(ErrorFactory.NOT_OPEN);
    }

    public AdapterException roqlTooLongError(int maxLength) {
        return ErrorFactory.create(ErrorFactory.STATEMENT_TOO_LONG, maxLength);
    }

    /** Notice (SQLSTATE 01000) that an operation succeeded after the given number of retries. */
    public AdapterException retryNotice(int retryCount) {
        return ErrorFactory.create(ErrorFactory.RETRY_SUCCEEDED, retryCount);
    }

    /** Notice (SQLSTATE 01000) that a failed operation is retried. */
    public AdapterException failoverRetryNotice() {
        return ErrorFactory.create(ErrorFactory.FAILOVER_RETRY);
    }

    public AdapterException childResultOpenError() {
        return ErrorFactory.create(ErrorFactory.CHILD_RESULT_OPEN);
    }

    public AdapterException invalidPropertyValue(String key) {
        return ErrorFactory.create(ErrorFactory.INVALID_OPTION_VALUE, key);
    }

    public AdapterException invalidSettingError(String key) {
        return ErrorFactory.create(ErrorFactory.INVALID_OPTION_VALUE, key);
    }

    public static AdapterException invalidBase64Length() {
        return ErrorFactory.create(ErrorFactory.INVALID_BASE64_LENGTH);
    }

    public static AdapterException invalidBase64Character() {
        return ErrorFactory.create(ErrorFactory.INVALID_BASE64_CHARACTER);
    }

    public static AdapterException nanosNotSupportedError() {
        return ErrorFactory.create(ErrorFactory.NANOS_NOT_SUPPORTED);
    }
}
