// Stand-in for Firebase JobDispatcher (not served): a job description, built by Job.Builder.
package com.firebase.jobdispatcher;

/**
 * Holds only what the in-process dispatcher reads: the service class name, tag, recurrence,
 * trigger, replace flag and constraints. The constraints are copied in setConstraints, so later
 * edits to the caller's array do not reach the job.
 */
public final class Job implements JobParameters {
    final String service;
    final String tag;
    final boolean recurring;
    final Trigger trigger;
    final boolean replaceCurrent;
    final int[] constraints;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        recurring = b.recurring;
        trigger = b.trigger;
        replaceCurrent = b.replaceCurrent;
        constraints = b.constraints;
    }

    @Override
    public String getTag() {
        return tag;
    }

    boolean needsNetwork() {
        for (int constraint : constraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final ValidationEnforcer validator;
        private String service;
        private String tag;
        private boolean recurring;
        private Trigger trigger = Trigger.NOW;
        private boolean replaceCurrent;
        private int[] constraints = new int[0];

        public Builder(ValidationEnforcer validator) {
            this.validator = validator;
        }

        public Builder setService(Class<? extends JobService> serviceClass) {
            service = serviceClass == null ? null : serviceClass.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** Lifetime.UNTIL_NEXT_BOOT or FOREVER; jobs are kept in memory either way. */
        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /** True: a run still pending under the same tag is dropped for this job. */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints == null ? new int[0] : constraints.clone();
            return this;
        }

        public Job build() {
            Job job = new Job(this);
            validator.ensureValid(job);
            return job;
        }
    }
}
