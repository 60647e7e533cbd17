package com.selrotor.core.util;

import android.content.Context;

import com.cipher.grid.CipherGrid;
import com.selrotor.core.Exceptions.TelemetryExceptionInfo;
import com.selrotor.core.io.AppendableFile;
import com.selrotor.core.log.Logger;
import com.selrotor.core.storage.AppendableFilePersistence;
import com.selrotor.core.storage.IAppendablePersistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class TelemetryUtils
{
  private static String basePath;
  private static String appName;
  private static char cipherKey;
  private static char[] cipherAlphabet;

  static
  {
    initCipher();
    new Logger();
  }

  public static void setInternalStoragePath(Context context, String applicationPackage)
  {
    String[] packageNodes = Utility.fastSplit(applicationPackage, '.');
    String name = decodeString("", 7, (byte) 103).intern();
    if (packageNodes.length > 1)
      name = packageNodes[1];
    appName = name;
    basePath = context.getFilesDir().getAbsolutePath() + decodeString("", 1, (byte) 65).intern() + name;
  }

  public static File getJobInfoEventFile()
  {
    File file = null;
    if ((basePath != null ? 'V' : '"') != '"')
      file = new File(new StringBuilder().append(basePath).append(decodeString("", 1, (byte) 65).intern()).append(appName).append(decodeString("", 9, (byte) 117).intern()).toString());
    return file;
  }

  public static File getExceptionsInfoEventFile()
  {
    File file = null;
    if (basePath != null)
      file = new File(new StringBuilder().append(basePath).append(decodeString("", 1, (byte) 65).intern()).append(appName).append(decodeString("", 9, (byte) 84).intern()).toString());
    return file;
  }

  public static AppendableFilePersistence<TelemetryJobInfo> getTelemetryJobInfoPersistence(File jobInfoEventFile)
  {
    AppendableFilePersistence afp = null;
    if (jobInfoEventFile != null)
    {
      AppendableFile af = new AppendableFile(jobInfoEventFile);
      ISerialize is = new ISerialize()
      {
        @Override
        public Object fromBytes(byte[] objectStringBytes)
          throws NullPointerException, SerializeException
        {
          return new TelemetryJobInfo(objectStringBytes);
        }

        @Override
        public byte[] toBytes(Object input)
          throws NullPointerException, SerializeException
        {
          return ((TelemetryJobInfo)input).toBytes((TelemetryJobInfo)input);
        }
      };
      afp = new AppendableFilePersistence(af, is, '\n');
    }
    return afp;
  }

  public static AppendableFilePersistence<TelemetryExceptionInfo> getTelemetryExceptionInfoPersistence(File exceptionsInfoEventFile)
  {
    AppendableFilePersistence afp = null;
    if (exceptionsInfoEventFile != null)
    {
      AppendableFile af = new AppendableFile(exceptionsInfoEventFile);
      ISerialize is = new ISerialize()
      {
        @Override
        public Object fromBytes(byte[] objectStringBytes)
          throws NullPointerException, SerializeException
        {
          return new TelemetryExceptionInfo(objectStringBytes);
        }

        @Override
        public byte[] toBytes(Object input)
          throws NullPointerException, SerializeException
        {
          return ((TelemetryExceptionInfo)input).toBytes((TelemetryExceptionInfo)input);
        }
      };
      afp = new AppendableFilePersistence(af, is, '\n');
    }
    return afp;
  }

  public static synchronized List<TelemetryJobInfo> readCollectedJobs(IAppendablePersistence<TelemetryJobInfo> telemetryJobInfoPersistence, boolean clean)
    throws SerializeException, FileNotFoundException
  {
    List objects;
    if ((telemetryJobInfoPersistence != null ? 'J' : '-') != '-')
    {
      objects = telemetryJobInfoPersistence.read();
      if ((clean ? 'K' : '8') == 'K')
        telemetryJobInfoPersistence.delete();
    }
    else
    {
      objects = null;
    }
    return objects;
  }

  public static synchronized List<TelemetryExceptionInfo> readCollectedExceptions(IAppendablePersistence<TelemetryExceptionInfo> telemetryExceptionInfoPersistence, boolean clean)
    throws SerializeException, FileNotFoundException
  {
    List objects = null;
    if ((telemetryExceptionInfoPersistence != null ? '6' : '\'') != '6')
      return objects;
    objects = telemetryExceptionInfoPersistence.read();
    if ((clean ? '\001' : '\016') == '\001')
      telemetryExceptionInfoPersistence.delete();
    return objects;
  }

  public static synchronized void saveJobInfoEvent(IAppendablePersistence<TelemetryJobInfo> telemetryJobInfoPersistence, TelemetryJobInfo jobInfoEvent)
    throws SerializeException, IOException
  {
    if ((telemetryJobInfoPersistence != null ? '6' : 'P') != 'P')
    {
      if ((jobInfoEvent != null ? '\000' : '\001') == '\0')
      {
        if ((telemetryJobInfoPersistence.getFileSize() >= 1048576L ? 'N' : '6') == 'N')
          telemetryJobInfoPersistence.delete();
        telemetryJobInfoPersistence.append(jobInfoEvent);
        new StringBuilder().append(decodeString("", 32, (byte) 120).intern()).append(jobInfoEvent.formatDataObject()).toString();
      }
    }
  }

  public static synchronized void saveExceptionInfoEvent(IAppendablePersistence<TelemetryExceptionInfo> telemetryExceptionInfoPersistence, TelemetryExceptionInfo exceptionInfo) throws SerializeException, IOException
  {
    if ((telemetryExceptionInfoPersistence != null ? 'M' : 'F') == 'F')
      return;
    if ((exceptionInfo != null ? 'W' : 81) == 81)
      return;
    if ((telemetryExceptionInfoPersistence.getFileSize() >= 1048576L ? 'b' : '1') == 'b')
    {
      telemetryExceptionInfoPersistence.delete();
    }
    telemetryExceptionInfoPersistence.append(exceptionInfo);
    new StringBuilder().append(decodeString("", 32, (byte) 120).intern()).append(exceptionInfo.formatDataObject()).toString();
  }

  public static synchronized void saveExceptionInfoEvent(int errorCode, String className, String tag, String msg, String e)
    throws SerializeException, IOException
  {
    saveExceptionInfoEvent(getTelemetryExceptionInfoPersistence(getExceptionsInfoEventFile()), new TelemetryExceptionInfo(errorCode, className, tag, msg, e));
  }

  public static synchronized void saveExceptionInfoEvent(int errorCode, String className, String msg, String e)
    throws SerializeException, IOException
  {
    saveExceptionInfoEvent(getTelemetryExceptionInfoPersistence(getExceptionsInfoEventFile()), new TelemetryExceptionInfo(errorCode, className, getMethodAndLineFromStacktrace(className), msg, e));
  }

  public static synchronized void saveExceptionInfoEvent(int errorCode, String className, String e)
    throws SerializeException, IOException
  {
    saveExceptionInfoEvent(getTelemetryExceptionInfoPersistence(getExceptionsInfoEventFile()), new TelemetryExceptionInfo(errorCode, className, getMethodAndLineFromStacktrace(className), e));
  }

  public static synchronized String getMethodAndLineFromStacktrace(String className)
  {
    String value = null;
    if ((className != null ? 'K' : 'h') == 'K')
    {
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      int depth = stackTrace.length;
      for (int i = 0; i < depth; i++)
      {
        StackTraceElement element = stackTrace[i];
        if (!element.getClassName().contains(className))
          continue;
        value = String.format(decodeString("", 5, (byte) 23).intern(), new Object[] { element.getMethodName(), Integer.valueOf(element.getLineNumber()) });
        break;
      }
    }

    return value;
  }

  private static String decodeString(String str, int len, byte offset)
  {
    char _str[] = (str != null ? 'N' : '\013') == 'N' ? str.toCharArray() : (char[])null;
    char data_alphabet[] = cipherAlphabet;
    char key = cipherKey;
    char chars[] = new char[len];

    if (len % 2 != 0)
    {
      len--;
      chars[len] = ((char)(_str[len] - offset));
    }

    if (len > 1)
    {
      for (int i = 0; i < len; i += 2)
      {
        if (_str[i] == _str[(i + 1)])
        {
          chars[i] = ((char)(_str[i] - offset)); chars[(i + 1)] = ((char)(_str[(i + 1)] - offset));
        }
        else
        {
          int posA = CipherGrid.columnOf(_str[i], key);
          int rowA = CipherGrid.rowOf(_str[i], key);

          int posB = CipherGrid.columnOf(_str[(i + 1)], key);
          int rowB = CipherGrid.rowOf(_str[(i + 1)], key);

          if (rowA == rowB)
          {
            int tempA = CipherGrid.shift(posA, key);
            int tempB = CipherGrid.shift(posB, key);
            posA = CipherGrid.indexAt(tempA, rowA, key);
            posB = CipherGrid.indexAt(tempB, rowB, key);
          }
          else if (posA == posB)
          {
            int tempA = CipherGrid.shift(rowA, key);
            int tempB = CipherGrid.shift(rowB, key);
            posA = CipherGrid.indexAt(posA, tempA, key);
            posB = CipherGrid.indexAt(posB, tempB, key);
          }
          else
          {
            int swappedA = CipherGrid.indexAt(posA, rowB, key);
            int swappedB = CipherGrid.indexAt(posB, rowA, key);
            posA = swappedA;
            posB = swappedB;
          }

          chars[i] = data_alphabet[posA];
          chars[(i + 1)] = data_alphabet[posB];
        }
      }
    }

    return new String(chars);
  }

  static void initCipher()
  {
    cipherAlphabet = new char[]{};
    cipherKey = '\u0005';
  }
}
