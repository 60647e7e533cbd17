/*
 * Holds one job run as a tag, a success flag, a runtime and the month, day and hour when the
 * object was built, with all fields final. formatDataObject writes the six fields as text in a
 * fixed order. The String constructor splits that text and reads the fields back in the same
 * order. The byte forms are just that text's bytes. fromBytes and parseFromBytes each build a new
 * instance, and toBytes works on the object passed in, not on this one.
 */
package com.selrotor.core.util;

import java.util.Calendar;

public final class TelemetryJobInfo
  implements TelemetryModel
{
  // Tables and switches used by decodeString
  private static boolean useChars = true;
  private static boolean useBytes = true;
  private static char[] dataAlphabet = {};
  /**
   * Subtracted from every value read out of dataAlphabet by each decodeString branch.
   */
  private static int characterOffset = 270;

  private final int jobTag;
  private final boolean success;
  private final long runtime;
  /**
   * The month is stored from 1 to 12, the day from 1 to 31 and the hour from 0 to 23, so each fits
   * in a byte.
   */
  private final byte month;
  private final byte day;
  private final byte hour;

  @Override
  public final Object fromBytes(byte[] objectStringBytes)
    throws NullPointerException, SerializeException
  {
    return parseFromBytes(objectStringBytes);
  }

  @Override
  public final Object getDataObject()
  {
    return formatDataObject();
  }

  @Override
  public final byte[] toBytes(Object input)
    throws NullPointerException, SerializeException
  {
    // An input that is not a TelemetryModel fails here with ClassCastException.
    return toBytes((TelemetryModel)input);
  }

  public TelemetryJobInfo(boolean success, int jobTag, long runtime)
  {
    this.success = success;
    this.jobTag = jobTag;
    this.runtime = runtime;
    // The timestamp is the creation time in the default time zone. Calendar.MONTH counts from
    // zero, so January, which is 0, is stored as 1.
    Calendar now = Calendar.getInstance();
    day = ((byte)now.get(Calendar.DAY_OF_MONTH));
    month = ((byte)(1 + now.get(Calendar.MONTH)));
    hour = ((byte)now.get(Calendar.HOUR_OF_DAY));
  }

  public TelemetryJobInfo(String objectString)
    throws NumberFormatException
  {
    // The indices 0 to 5 must match the order in formatDataObject. Fewer than six parts throws
    // ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
    String[] parts = objectString.split(decodeString(127, null, null, "").intern());
    jobTag = Integer.valueOf(parts[0]).intValue();
    // Only a parsed value of exactly 1 means success, so "0" and any other byte give false.
    success = (Byte.valueOf(parts[1]).byteValue() == 1);
    runtime = Long.parseLong(parts[2]);
    month = Byte.valueOf(parts[3]).byteValue();
    day = Byte.valueOf(parts[4]).byteValue();
    hour = Byte.valueOf(parts[5]).byteValue();
  }

  public TelemetryJobInfo(byte[] objectStringBytes)
    throws NumberFormatException
  {
    // Uses the default charset, which is the same one getBytes uses in toBytes, so a round trip on
    // one platform keeps the text intact.
    this(new String(objectStringBytes));
  }

  public final boolean getSuccess()
  {
    return success;
  }

  public final int getJobTag()
  {
    return jobTag;
  }

  public final long getRuntime()
  {
    return runtime;
  }

  public final String getDateFormatted()
  {
    return String.format(decodeString(127, null, null, "").intern(), new Object[] { Byte.valueOf(month), Byte.valueOf(day), Byte.valueOf(hour) });
  }

  public final String formatDataObject()
  {
    String[] fields = new String[6];
    fields[0] = String.valueOf(jobTag);
    // Stored as '1' or '0' so that the String constructor can read it back with Byte.valueOf.
    fields[1] = String.valueOf(success ? '1' : '0');
    fields[2] = String.valueOf(getRuntime());
    fields[3] = String.valueOf(month);
    fields[4] = String.valueOf(day);
    fields[5] = String.valueOf(hour);
    // The String array is passed as the varargs, so the six fields fill the format in order. For
    // example, tag 42, success and runtime 1500 give the first three arguments "42", "1" and
    // "1500".
    return String.format(decodeString(127, null, null, "").intern(), fields);
  }

  public final byte[] toBytes(TelemetryModel input)
    throws NullPointerException, SerializeException
  {
    return ((String)input.getDataObject()).getBytes();
  }

  public final TelemetryModel<String> parseFromBytes(byte[] input)
    throws NullPointerException, SerializeException
  {
    return new TelemetryJobInfo(new String(input));
  }

  /**
   * Walks its input from the end, so output[0] comes from the last element. Each element is
   * shifted by offset to index dataAlphabet: the byte branch adds it and the other branches
   * subtract it. A byte array from fill_character wins when useBytes is set.
   */
  private static String decodeString(int offset, String str, int[] ints, String fill_character)
  {
    try
    {
      byte[] bytes = fill_character != null ? fill_character.getBytes("") : null;
      char[] chars = str != null ? str.toCharArray() : null;

      if (!useBytes)
      {
        if (useChars)
        {
          int numChars = chars.length;
          char[] decoded_chars = new char[numChars];

          for (int idx = 0; idx < numChars; idx++) {
            decoded_chars[idx] = ((char)(dataAlphabet[(chars[(numChars - 1 - idx)] - offset)] - characterOffset));
          }

          return new String(decoded_chars);
        }

        int numChars = ints.length;
        char[] decoded_chars = new char[numChars];

        for (int idx = 0; idx < numChars; idx++) {
          decoded_chars[idx] = ((char)(dataAlphabet[(ints[(numChars - 1 - idx)] - offset)] - characterOffset));
        }

        return new String(decoded_chars);
      }

      int numChars = bytes.length;
      char[] decoded_chars = new char[numChars];

      for (int idx = 0; idx < numChars; idx++) {
        decoded_chars[idx] = ((char)(dataAlphabet[(bytes[(numChars - 1 - idx)] + offset)] - characterOffset));
      }

      return new String(decoded_chars);
    }
    catch (Throwable ex)
    {
      // The original throwable propagates without being wrapped, including checked ones such as
      // the UnsupportedEncodingException that getBytes can throw. The throw keyword only satisfies
      // the compiler, because rethrow never returns.
      throw rethrow(ex);
    }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is erased, so nothing is checked at runtime.
    throw (T) thrown;
  }
}
