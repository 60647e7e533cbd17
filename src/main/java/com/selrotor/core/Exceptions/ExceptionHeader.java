package com.selrotor.core.Exceptions;

public class ExceptionHeader {

    // Counters that drive the parity checks throughout this class.
    private static       int        cursor;
    private static       int        phase  = 1;
    private static       char[]     keyTable = {};
    private static       long       hashKey = -8933377804041263969L;
    private final        String     classDescription;
    private final        String     exceptionType;
    private final        String     methodDescription;
    private final        int        section;
    private final        String     threadName;
    private              String     extra;
    private              String     signature;

    public ExceptionHeader(int section, String classDescription, String methodDescription,
                           String exceptionType,
                           String threadName
    ) {

        this.section = section;

        this.classDescription = classDescription != null
                ? classDescription.replace(decodeChars('\u0000', 0, 1).intern(),
                                           decodeChars('\u0000', 1, 1).intern())
                : "";

        this.methodDescription = methodDescription != null
                ? methodDescription.replace(decodeChars('\u0000', 0, 1).intern(),
                                            decodeChars('\u0000', 1, 1).intern())
                : "";

        this.exceptionType = exceptionType != null
                ? exceptionType.replace(decodeChars('\u0000', 0, 1).intern(),
                                        decodeChars('\u0000', 1, 1).intern())
                : "";

        this.threadName = threadName != null
                ? threadName.replace(decodeChars('\u0000', 0, 1).intern(),
                                     decodeChars('\u0000', 1, 1).intern())
                : "";

        this.signature =
                createSignature(section,
                                this.classDescription,
                                this.methodDescription,
                                this.exceptionType,
                                this.threadName,
                                null
                );
    }

    public ExceptionHeader(int section, String classDescription, String methodDescription,
                           String exceptionType,
                           String threadName, String extra
    ) {
        this(section, classDescription, methodDescription, exceptionType, threadName);
        setExtra(extra);
    }

    public ExceptionHeader(ExceptionHeader other) {
        this(other.getSection(),
             other.getClassDescription(),
             other.getMethodDescription(),
             other.getExceptionType(),
             other.getThreadName(),
             other.getExtra()
        );
    }

    public int getSection() {
        int i = cursor + 95;
        int i1 = i % 128;
        phase = i1;

        int i2;
        if (i % 2 != 0) {
            i2 = section;
        } else {
            i2 = section;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
        i1 += 117;
        cursor = i1 % 128;
        int i3 = i1 % 2;
        return i2;
    }

    public String getClassDescription() {
        int i = cursor + 43;
        phase = i % 128;

        String str;
        if (i % 2 == 0) {
            str = classDescription;
            try {
                ((ExceptionHeader) null).baseHashCode();
            } catch (Throwable th) {
                throw th;
            }
        } else {
            str = classDescription;
        }
        return str;
    }

    public String getMethodDescription() {
        int i = phase + 13;
        int i2 = i % 128;
        cursor = i2;
        int i3 = i % 2;
        String str = methodDescription;
        int i4 = i2 + 97;
        phase = i4 % 128;
        int i5 = i4 % 2;
        return str;
    }

    public String getExceptionType() {
        int i = cursor + 9;
        int i2 = i % 128;
        phase = i2;
        int i3 = i % 2;
        String str = exceptionType;
        int i4 = i2 + 37;
        cursor = i4 % 128;
        int i5 = i4 % 2;
        return str;
    }

    public String getThreadName() {
        int current = phase;
        int i = current + 27;
        cursor = i % 128;
        int i3 = i % 2;
        String str = threadName;
        int i4 = current + 91;
        cursor = i4 % 128;
        if (i4 % 2 == 0) {
            return str;
        }
        try {
            int length = ((Object[]) null).length;
            return str;
        } catch (Throwable th) {
            throw th;
        }
    }

    public void setExtra(String extra) {
        String str;
        if (extra != null) {
            int i = phase + 107;
            cursor = i % 128;
            str = extra.replace(
                    decodeChars('\u0000', 0, 1).intern(),
                    decodeChars('\u0000', 1, 1).intern()
            );
        } else {
            int i4 = phase + 29;
            cursor = i4 % 128;
            int i6 = i4 % 2;
            str = "";
        }
        this.extra = str;
        this.signature =
                createSignature(section,
                                classDescription,
                                methodDescription,
                                exceptionType,
                                threadName,
                                str
                );
    }

    public String getExtra() {
        int i = phase + 21;
        int i1 = i % 128;
        cursor = i1;
        String str;
        if (i % 2 == 0) {
            str = extra;
        } else {
            str = extra;
            try {
                int i2 = 93 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        i1 += 5;
        phase = i1 % 128;
        if (i1 % 2 == 0) {
            try {
                ((ExceptionHeader) null).baseHashCode();
                return str;
            } catch (Throwable th) {
                throw th;
            }
        }
        return str;
    }

    public boolean hasExtra() {
        String str = extra;
        if (str != null && !str.isEmpty()) {
            int i = phase + 71;
            cursor = i % 128;
            int i3 = i % 2;
            return true;
        }
        int i4 = phase + 121;
        cursor = i4 % 128;
        int i6 = i4 % 2;
        return false;
    }

    public String getSignature() {
        int i = cursor + 41;
        phase = i % 128;
        String str;
        if (i % 2 != 0) {
            str = signature;
        } else {
            str = signature;
            try {
                ((ExceptionHeader) null).baseHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        return str;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append(decodeChars('\u0000', 2, 25).intern()).append(this.section).append(
                decodeChars('\u383b', 27, 21).intern()).append(this.classDescription).append('\'').append(
                decodeChars('\u2eaa', 48, 22).intern()).append(this.methodDescription).append(
                '\'').append(decodeChars('\uc60e', 70, 18).intern()).append(
                this.exceptionType).append(
                '\'').append(decodeChars('\u0000', 88, 15).intern()).append(
                this.threadName).append(
                '\'').append(decodeChars('\u0000', 103, 10).intern()
        );
        String extraText = this.extra;
        if (!(extraText == null)) {
            int i = phase + 95;
            cursor = i % 128;
            int i3 = i % 2;
        } else {
            extraText = "";
        }
        String result = builder.append(extraText).append('\'').append('}').toString();
        int i4 = cursor + 45;
        phase = i4 % 128;
        int i6 = i4 % 2;
        return result;
    }

    public static String createSignature(int section, String classDesc, String methodDesc,
                                         String exceptionType, String threadName,
                                         String extra
    ) {
        if (extra != null) {
            int i = phase + 115;
            cursor = i % 128;
            if (i % 2 == 0) {
                if (extra.length() > 0) {
                    int i3 = phase + 65;
                    cursor = i3 % 128;
                    int i4 = i3 % 2;
                    return String.format(
                            decodeChars('\u0000', 113, 17).intern(),
                            Integer.valueOf(section),
                            classDesc,
                            methodDesc,
                            exceptionType,
                            threadName,
                            extra
                    );
                }
            } else {
                int length = extra.length();
                boolean notEmpty;
                try {
                    ((ExceptionHeader) null).baseHashCode();
                    notEmpty = length > 0;
                } catch (Throwable th) {
                    throw th;
                }
                if (notEmpty) {
                    int i3 = phase + 65;
                    cursor = i3 % 128;
                    int i4 = i3 % 2;
                    return String.format(
                            decodeChars('\u0000', 113, 17).intern(),
                            Integer.valueOf(section),
                            classDesc,
                            methodDesc,
                            exceptionType,
                            threadName,
                            extra
                    );
                }
            }
        }
        return String.format(decodeChars('\ub6e5', 130, 14).intern(),
                             Integer.valueOf(section),
                             classDesc,
                             methodDesc,
                             exceptionType,
                             threadName
        );
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExceptionHeader)) {
            return false;
        }
        int i2 = phase + 5;
        cursor = i2 % 128;
        int i5 = i2 % 2;
        ExceptionHeader h = (ExceptionHeader) other;
        boolean equals = getSignature().equals(h.getSignature());
        int i3 = phase + 65;
        cursor = i3 % 128;
        if (i3 % 2 == 0) {
            return equals;
        }
        try {
            int length = ((Object[]) null).length;
            return equals;
        } catch (Throwable th) {
            throw th;
        }
    }

    @Override
    public int hashCode() {
        return signature.hashCode();
    }

    /**
     * Decodes {@code n} chars of {@link #keyTable} starting at {@code position},
     * each XOR-ed with a position-derived value and {@code key}.
     */
    private static String decodeChars(char key, int position, int n) {

        int i = phase + 111;
        cursor = i % 128;
        if (i % 2 != 0) {

        }

        char[] result = new char[n];

        for (int i2 = 0; i2 < n; i2++) {
            int i3 = phase + 49;
            cursor = i3 % 128;
            int i5 = i3 % 2;
            char v1 = (char) ((long) i2 * hashKey);
            char v2 = keyTable[position + i2];
            result[i2] = (char) (v1 ^ v2 ^ key);
        }

        String hs = new String(result);

        int i6 = cursor + 117;
        phase = i6 % 128;
        if (i6 % 2 == 0) {
            try {
                ((ExceptionHeader) null).baseHashCode();
                return hs;
            } catch (Throwable th) {
                throw th;
            }
        }

        return hs;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
