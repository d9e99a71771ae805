// Stand-in for firebase-jobdispatcher's Job and Job.Builder (the library is not served).
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {

    private final String service;
    private final String tag;

    private Job(Builder builder) {
        // Nothing is validated here, unlike the library's build(): a builder without a service
        // throws NullPointerException, and a null tag is accepted.
        service = builder.service.getName();
        tag = builder.tag;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {

        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
