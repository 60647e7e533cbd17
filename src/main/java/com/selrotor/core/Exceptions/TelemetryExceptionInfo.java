/*
 * Builds a text record of an exception header together with the month, day and hour it was made
 * and a thread name, and rebuilds an object from that text or from its bytes. The String
 * constructor splits the text and reads the fields in the order formatDataObject writes them.
 * Missing fields default to -1 or an empty string. The static counters sequence and sequenceNext
 * are shared by every instance and are updated on most calls, and several methods throw
 * NullPointerException when the updated counter is even. decryptString turns the built-in encoded
 * literals into the split separator and the format patterns.
 */
package com.selrotor.core.Exceptions;

import com.cipher.grid.CharGrid;
import com.selrotor.core.util.SerializeException;
import com.selrotor.core.util.TelemetryModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * {@link TelemetryModel} para um {@link ExceptionHeader}. Pode ser usada para serializar
 * em {@link String} os dados do header, e deserializar posteriormente para um header.
 *
 * @see ExceptionHeader
 */
public final class TelemetryExceptionInfo implements TelemetryModel {

    /**
     * Null becomes an empty string; otherwise one decoded substring is replaced with another. With
     * sequenceNext at 0, (0 + 75) % 128 = 75 is odd, so the check below passes.
     */
    private static String sanitize(final String str) {
        sequence = (sequenceNext + 75) % 128;
        if (sequence % 2 == 0) {
            throw new NullPointerException();
        }
        if (str == null) {
            return "";
        }
        sequence = (sequenceNext + 87) % 128;
        return str.replace(decryptString("", 0x0001, (byte) 0x0051).intern(), decryptString("", 0x0001, (byte) 0x0078).intern());
    }

    /**
     * Owned by this object; the String and copy constructors build their own ExceptionHeader
     * rather than sharing the caller's.
     */
    private final ExceptionHeader header;

    /**
     * Calendar values cast to byte; -1 marks a field absent from parsed text.
     */
    private final byte day;
    private final byte month;
    private final byte hour;

    /**
     * Always stored sanitized, and it is the thread name handed to the header.
     */
    private final String threadName;

    /**
     * Constroi um novo objeto {@link TelemetryExceptionInfo}
     * a partir dos dados de um header.
     */
    public TelemetryExceptionInfo(ExceptionHeader header) {
        // Goes through the five-argument constructor, so the date fields and thread name come from
        // the current clock and current thread, not from the given header.
        this(header.getSection(), header.getClassDescription(), header.getMethodDescription(), header.getExceptionType(), header.getExtra());
    }

    /**
     * Constroi um novo objeto {@link TelemetryExceptionInfo}
     * a partir dos dados de um array de bytes. Deve ser o mesmo array de bytes que este
     * objeto gera atravez de {@link TelemetryExceptionInfo#toBytes(TelemetryModel)}.
     *
     * @throws NumberFormatException se algum valor numérico for inválido
     */
    public TelemetryExceptionInfo(byte[] buildInfo) throws NumberFormatException {
        // Decodes with the platform default charset, matching the default-charset encoding in
        // toBytes(TelemetryModel).
        this(new String(buildInfo));
    }

    /**
     * Constroi um novo objeto {@link TelemetryExceptionInfo}
     * a partir dos dados de uma {@link String}. Deve ser a mesma {@link String} que este
     * objeto gera atravez de {@link #getDataObject()}.
     *
     * @throws NumberFormatException se algum valor numérico for inválido
     */
    public TelemetryExceptionInfo(String buildInfo) throws NumberFormatException {
        // The separator is a decoded literal, so text containing it inside a field would split
        // into extra fields and shift every later value.
        final String[] values = buildInfo.split(decryptString("", 0x0002, (byte) 0x0014).intern()); //split all
        int idx = 0;
        // Integer.valueOf and Byte.valueOf throw NumberFormatException on non-numeric text, and
        // Byte.valueOf also throws for values outside -128..127.
        final int section = values.length > idx ? Integer.valueOf(values[idx++]) : -1;
        final String className = values.length > idx ? values[idx++] : "";
        final String methodName = values.length > idx ? values[idx++] : "";
        final String exceptionName = values.length > idx ? values[idx++] : "";
        // Field order is section, class, method, exception, thread, month, day, hour, extra; idx
        // only advances when a field exists.
        this.threadName = sanitize(values.length > idx ? values[idx++] : "");
        final byte month = values.length > idx ? Byte.valueOf(values[idx++]) : -1;
        final byte day = values.length > idx ? Byte.valueOf(values[idx++]) : -1;
        final byte hour = values.length > idx ? Byte.valueOf(values[idx++]) : -1;
        final String extra = values.length > idx ? values[idx++] : "";
        this.header = new ExceptionHeader(section, className, methodName, exceptionName, this.threadName);
        // String.split never yields null elements, so setExtra runs every time, with an empty
        // string when the ninth field is absent.
        if (extra != null) {
            this.header.setExtra(extra);
        }
        this.month = month;
        this.day = day;
        this.hour = hour;
    }

    /**
     * Takes the header through getExceptionHeader, so the counter check there also applies to
     * copying.
     */
    public TelemetryExceptionInfo(TelemetryExceptionInfo other) {
        this.threadName = sanitize(other.threadName);
        this.header = new ExceptionHeader(other.getExceptionHeader());
        this.month = other.month;
        this.day = other.day;
        this.hour = other.hour;
    }

    // contadores de controle; em certas paridades os métodos lançam NullPointerException
    private static int sequence = 1, sequenceNext;
    /**
     * Looked up by decryptString with indexes returned by CharGrid.indexOf.
     */
    private static char[] alphabet = {};
    /**
     * Grid parameter passed to every CharGrid call in decryptString.
     */
    private static char keyHeader = (char) 3;

    /**
     * Constroi um novo objeto {@link TelemetryExceptionInfo}
     * a partir de seus dados constituidos primariamente.
     */
    public TelemetryExceptionInfo(int section, String className, String methodName, String exceptionName) {
        final Calendar calendarNow = Calendar.getInstance();
        this.day = (byte) calendarNow.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so January reads as 0 and is stored as 1.
        this.month = (byte) ((calendarNow.get(Calendar.MONTH)) + 1);
        this.hour = (byte) calendarNow.get(Calendar.HOUR_OF_DAY);
        // The assignment inside the argument sets the final threadName before the header is built
        // with the same value.
        this.header = new ExceptionHeader(section, className, methodName, exceptionName, this.threadName = sanitize(Thread.currentThread().getName()));
    }

    /**
     * Constroi um novo objeto {@link TelemetryExceptionInfo}
     * a partir de seus dados constituidos primariamente e de um valor extra.
     */
    public TelemetryExceptionInfo(int section, String className, String methodName, String exceptionName, String toStringExtra) {
        this(section, className, methodName, exceptionName);
        // Replaces the extra only after the four-argument constructor has built the header.
        this.header.setExtra(toStringExtra);
    }

    /**
     * Retorna o header associado a este objeto.
     */
    public final ExceptionHeader getExceptionHeader() {
        sequence = (sequenceNext + 121) % 128;
        if (sequence % 2 == 0) {
            throw new NullPointerException();
        }
        return this.header;
    }

    @Override
    public final Object getDataObject() {
        // sequenceNext is derived from sequence and then sequence from sequenceNext; both checks
        // must see odd and even values in that order for the string to be returned.
        sequenceNext = (sequence + 121) % 128;
        String str = formatDataObject();
        if (sequenceNext % 2 != 0) {
            throw new NullPointerException();
        }
        sequence = (sequenceNext + 49) % 128;
        if (sequence % 2 == 0) {
            throw new NullPointerException();
        }
        return str;
    }

    /**
     * Retorna o {@link ExceptionHeader#getSignature()} do header associado a este objeto.
     *
     * @see ExceptionHeader#getSignature()
     */
    public final String getSignature() {
        // The signature is fetched before the parity checks, so ExceptionHeader.getSignature runs
        // even when this method then throws.
        sequence = (sequenceNext + 7) % 128;
        String str = this.header.getSignature();
        if (sequence % 2 == 0) {
            throw new NullPointerException();
        }
        sequence = (sequenceNext + 95) % 128;
        if (sequence % 2 == 0) {
            throw new NullPointerException();
        }
        return str;
    }

    /**
     * Chamada internamente para representação de {@link #getDataObject()} do serializado.
     *
     * @see #getDataObject()
     */
    public final String formatDataObject() {
        // valores na mesma ordem lida pelo construtor de String
        final List<String> objs = Arrays.asList(String.valueOf(this.header.getSection()),
                this.header.getClassDescription(),
                this.header.getMethodDescription(),
                this.header.getExceptionType(),
                this.header.getThreadName(),
                String.valueOf(this.month),
                String.valueOf(this.day),
                String.valueOf(this.hour));
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list and the extra may
        // need to be appended.
        final List<String> formated = new ArrayList<String>(objs);

        // Both branches append the extra; with sequenceNext at 0, 115 is odd and the else branch
        // returns normally.
        if (this.header.hasExtra()) {
            sequence = (sequenceNext + 115) % 128;
            if ((sequence % 2) == 0) {
                formated.add(this.header.getExtra());
                throw new NullPointerException();
            } else {
                formated.add(this.header.getExtra());
            }
        }
        final String format;
        // Two decoded patterns: one for eight values and one that also takes the extra as a ninth.
        if (!this.header.hasExtra()) {
            format = decryptString("", 0x0017, (byte) 0x005f).intern();
        } else {
            format = decryptString("", 0x001a, (byte) 0x007a).intern();
            sequence = (sequenceNext + 9) % 128;
        }
        // toArray passes the list as varargs, so the number of placeholders in the chosen pattern
        // must match the eight or nine collected values.
        return String.format(format, formated.toArray());
    }

    /**
     * Retorna uma {@link String} com o mês, o dia e a hora deste objeto.
     */
    public final String getDateFormatted() {
        // Uses the default locale, so digits follow local conventions; the pattern is decoded from
        // a literal.
        sequence = (sequenceNext + 35) % 128;
        String str = String.format(Locale.getDefault(), decryptString("", 0x0008, (byte) 0x007e).intern(), this.month, this.day, this.hour);
        sequenceNext = (sequence + 45) % 128;
        return str;
    }

    @Override
    public final byte[] toBytes(Object object) throws NullPointerException, SerializeException {
        sequenceNext = (sequence + 13) % 128;
        // A non-TelemetryModel argument fails the cast with ClassCastException.
        byte[] b = toBytes((TelemetryModel) object);
        sequence = (sequenceNext + 83) % 128;
        return b;
    }

    public final byte[] toBytes(TelemetryModel model) throws NullPointerException, SerializeException {
        sequenceNext = (sequence + 47) % 128;
        final boolean odd = sequenceNext % 2 != 0;
        // Works on any model whose getDataObject returns a String; encoding uses the platform
        // default charset.
        byte[] b = ((String) model.getDataObject()).getBytes();
        if (odd) {
            throw new NullPointerException();
        }
        return b;
    }

    /**
     * Returns a new object built from the bytes; the state of this instance is not used.
     */
    @Override
    public final Object fromBytes(byte[] bytesString) throws NullPointerException, SerializeException {
        sequenceNext = (sequence + 19) % 128;
        final TelemetryModel<String> obj = parseBytes(bytesString);
        sequenceNext = (sequence + 27) % 128;
        return obj;
    }

    public final TelemetryModel<String> parseBytes(byte[] bytesString) throws NullPointerException, SerializeException {
        // Goes through the String constructor, so malformed numeric fields raise
        // NumberFormatException here.
        final TelemetryExceptionInfo info = new TelemetryExceptionInfo(new String(bytesString));
        sequence = (sequenceNext + 5) % 128;
        return info;
    }

    /**
     * Reads the input in pairs of characters; an odd last character is shifted down by key alone.
     */
    private static String decryptString(final String encryptedString, int lenght, final byte key) {
        sequence = (sequenceNext + 5) % 128;
        char[] cs = encryptedString != null ? encryptedString.toCharArray() : null;
        final char[] alphabet = TelemetryExceptionInfo.alphabet;
        final char keyHeader = TelemetryExceptionInfo.keyHeader;
        // The output length is the requested length, not the input's length.
        final char[] decrypted = new char[lenght];
        if (lenght % 2 != 0) {
            lenght--;
            decrypted[lenght] = (char) (cs[lenght] - key);
        }
        // A pair of equal characters is shifted down by key; otherwise each character's row and
        // column in the CharGrid are found and the output is chosen by the three cases below.
        if (lenght > 1) {
            for (int idx = 0; idx < lenght; idx += 2) {
                char a = cs[idx];
                char b = cs[idx + 1];
                if (a == b) {
                    sequence = (sequenceNext + 103) % 128;
                    decrypted[idx] = (char) (a - key);
                    decrypted[idx + 1] = (char) (b - key);

                } else {
                    final int index_t = CharGrid.rowOf(a, keyHeader);
                    final int index_w = CharGrid.columnOf(a, keyHeader);
                    final int index_v = CharGrid.rowOf(b, keyHeader), index_x = CharGrid.columnOf(b, keyHeader);
                    // Same column: both rows are shifted, and the output comes from each shifted
                    // row in the original column.
                    if (index_w == index_x) {
                        final int index_t2 = CharGrid.shift(index_t, keyHeader);
                        final int index_v2 = CharGrid.shift(index_v, keyHeader);
                        final int index_w2 = CharGrid.indexOf(index_t2, index_w, keyHeader);
                        final int index_x2 = CharGrid.indexOf(index_v2, index_x, keyHeader);
                        decrypted[idx] = alphabet[index_w2];
                        decrypted[idx + 1] = alphabet[index_x2];
                    } else {
                        // Different rows and columns: each character takes the other's column in
                        // its own row.
                        if (index_t != index_v) {
                            final int index_w2 = CharGrid.indexOf(index_t, index_x, keyHeader);
                            final int index_x2 = CharGrid.indexOf(index_v, index_w, keyHeader);
                            decrypted[idx] = alphabet[index_w2];
                            decrypted[idx + 1] = alphabet[index_x2];
                        } else {
                            // Same row: both columns are shifted and read back in the original
                            // rows.
                            final int index_w2 = CharGrid.shift(index_w, keyHeader);
                            final int index_x2 = CharGrid.shift(index_x, keyHeader);
                            final int index_t2 = CharGrid.indexOf(index_t, index_w2, keyHeader);
                            final int index_v2 = CharGrid.indexOf(index_v, index_x2, keyHeader);
                            decrypted[idx] = alphabet[index_t2];
                            decrypted[idx + 1] = alphabet[index_v2];
                        }
                    }
                }
            }
        }
        // Positions not filled by the loop stay as the zero char.
        return new String(decrypted);
    }
}
