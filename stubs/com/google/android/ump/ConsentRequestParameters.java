// Stand-in for the consent SDK's request parameters, built in MainActivity.onCreate.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        /**
         * The value is ignored, whereas the SDK's builder keeps it.
         */
        public Builder setTagForUnderAgeOfConsent(boolean value) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
