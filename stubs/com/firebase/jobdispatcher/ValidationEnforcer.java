// Stand-in for Firebase JobDispatcher (not served): a validator that refuses invalid jobs.
package com.firebase.jobdispatcher;

import java.util.List;

public class ValidationEnforcer implements JobValidator {
    private final JobValidator validator;

    public ValidationEnforcer(JobValidator validator) {
        this.validator = validator;
    }

    @Override
    public List<String> validate(Job job) {
        return validator.validate(job);
    }

    /** Throws IllegalArgumentException listing the problems when the job is invalid. */
    public final void ensureValid(Job job) {
        List<String> errors = validate(job);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException("Invalid job " + job.getTag() + ": " + errors);
        }
    }
}
