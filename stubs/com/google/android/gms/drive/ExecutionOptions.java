// Stand-in for the legacy Drive API's ExecutionOptions. Local writes finish at once and always make
// a new file, so no completion event is sent and no conflict can arise: the options change nothing.
package com.google.android.gms.drive;

public class ExecutionOptions {

    private ExecutionOptions() {
    }

    public static class Builder {

        public Builder setNotifyOnCompletion(boolean notify) {
            return this;
        }

        public Builder setConflictStrategy(int strategy) {
            return this;
        }

        public ExecutionOptions build() {
            return new ExecutionOptions();
        }
    }
}
