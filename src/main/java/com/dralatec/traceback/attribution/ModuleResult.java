package com.dralatec.traceback.attribution;

public final class ModuleResult {
    private String label;
    private ModuleResult.Status status;

    public ModuleResult(String label, int code, String message) {
        this.label = label;
        this.status = new ModuleResult.Status(code, message);
    }

    public final String getLabel() {
        return this.label;
    }

    public final ModuleResult.Status getStatus() {
        return this.status;
    }

    public static final class Status {
        private int code;
        private String message;

        public Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public final int getCode() {
            return this.code;
        }

        public final String getMessage() {
            return this.message;
        }
    }
}
