// Stand-in for the OneSignal push SDK, which can't be had here: wraps a consumer of an answer.
package com.onesignal;

import java.util.function.Consumer;

public final class Continue {
    public static final class Result<R> {
        private final boolean success;
        private final R data;

        Result(boolean success, R data) {
            this.success = success;
            this.data = data;
        }

        public boolean isSuccess() {
            return success;
        }

        public R getData() {
            return data;
        }
    }

    public static <R> Consumer<Result<R>> with(Consumer<Result<R>> onFinished) {
        return onFinished;
    }
}
