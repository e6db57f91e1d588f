/*
 * Packs a folder's files into a zip and unpacks a zip into a folder, working either with a plain
 * File or with a content URI opened through the Activity's ContentResolver. createCsvZipFile
 * validates its inputs, collects the folder's relative file paths and passes them to
 * createZipFile. unzipFile rejects any entry whose path would resolve outside the target folder.
 * An optional ZipFilter decides, file by file, which entries are written or extracted.
 */
package com.kd.util;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    public static final String ZIP_EXTENTION = ".zip";
    private static final int BUFSIZE = 8192;

    /**
     * Zips every file under sourceFolder into zipFile, or into uri when uri is not null,
     * overwriting any existing file. Returns false when the folder is missing, when the name lacks
     * .zip, or when writing throws an IOException. Invalid-argument exceptions from createZipFile,
     * for example for an empty folder, are not caught here.
     */
    public static boolean createCsvZipFile(Activity activity, File sourceFolder, String  zipFile, Uri uri) {
        boolean ret = false;

        File outZip = new File(zipFile);

        Log.d("ZipUtil", "zipFile : " + zipFile + " source : " + sourceFolder.getAbsolutePath());

        //소스 디렉토리 체크
        if (!(sourceFolder.exists() && sourceFolder.isDirectory())) {
            Log.e("Ciritcal", "압축할 대상 디렉토리가 존재하지 않음!");
            return false;
        }

        //result zip 확장자 판단
        if (!outZip.getName().endsWith(ZIP_EXTENTION)) {
            Log.e("Ciritcal", "압축 결과 파일은 확장자가 .zip 이어야 한다!");
            return false;
        }

        ArrayList<String> files = new ArrayList<>();
        //압축할 소스폴더의 모든 파일리스트 가져오기.
        FileUtil.getWholeFileList(sourceFolder, "", files);

        String[] fileNames = files.toArray(new String[files.size()]);

        try {
            ret = createZipFile(sourceFolder, fileNames, outZip, true, null, activity, uri);
        } catch (IOException e) {
            Log.e("Critical", e.toString());
        }

        return ret;

    }

    /**
     * Per-file hook for zipping and unzipping: onProcess returns true to include the file, and
     * anything else skips it.
     */
    public abstract static class ZipFilter {
        public abstract boolean onProcess(File file, String entryName);
    }

    /**
     * Writes each listed file, relative to sourceFolder, as one entry. When uri is set, the zip
     * goes to the URI and destZipFile is used only for the overwrite and .zip-name checks, so it
     * must still be passed. Returns true once all streams are closed; failures surface as
     * exceptions.
     */
    public static boolean createZipFile(File sourceFolder, String[] files, File destZipFile, boolean overwrite, ZipFilter filter, Activity activity, Uri uri) throws IOException {
        if (sourceFolder == null || !sourceFolder.isDirectory() || files == null || files.length == 0) {
            throw new InvalidParameterException("Source Files must not be empty!!!");
        }

        if (destZipFile == null) {
            throw new InvalidParameterException("Dest File not to be empty!!");
        }

        if (!overwrite && destZipFile.exists()) {
            throw new InvalidParameterException("Dest File Already Exist!!");
        }

        if (!destZipFile.getName().endsWith(ZIP_EXTENTION)) {
            throw new InvalidParameterException("Dest File must be .zip file!!");
        }

        byte[] buffer = new byte[BUFSIZE];
        int size = 0;

        ZipOutputStream zout;
        FileOutputStream out = null;
        ParcelFileDescriptor pfd = null;

        if (uri != null) {
            pfd = activity.getContentResolver().openFileDescriptor(uri, "w");
            out = new FileOutputStream(pfd.getFileDescriptor());
        } else {
            out = new FileOutputStream(destZipFile);
        }
        zout = new ZipOutputStream(out);

        // Example: with source /data/csv and listed path a/b.csv, it reads /data/csv/a/b.csv and
        // stores it under the entry name a/b.csv.
        String strSrcPath = sourceFolder.getPath() + File.separator;
        for (int i = 0; i < files.length; i++) {
            File file = new File(strSrcPath + files[i]);

            if (filter != null) {
                if (filter.onProcess(file, files[i]) != true) continue;
            }

            FileInputStream in = new FileInputStream(file);
            zout.putNextEntry(new ZipEntry(files[i]));

            while ((size = in.read(buffer)) > 0) {
                zout.write(buffer, 0, size);
            }
            in.close();
        }

        // Closing the zip stream first writes the archive's central directory, and only then are
        // the underlying stream and file descriptor closed.
        zout.close();
        out.close();
        if (pfd != null)
            pfd.close();

        return true;
    }

    /**
     * sourceFile 을 destDir 폴더에 압축 해제한다.
     *
     * @param destDir    이미 생성되어야 한다. dir
     */
    public static boolean unzipFile(File sourceFile, File destDir, boolean overwrite, ZipFilter filter, Activity activity, Uri uri) throws IOException {
        // sourceFile must be an existing .zip file even when uri is given, because the checks
        // below use it while the data itself is read from the URI. destDir must already exist as a
        // directory.
        ZipInputStream zin;
        FileInputStream fin = null;
        ParcelFileDescriptor pfd = null;

        if (sourceFile == null) throw new InvalidParameterException();
        if (destDir == null) throw new InvalidParameterException();
        if (!sourceFile.isFile()) throw new InvalidParameterException("sourceZipFile : " + sourceFile.toString());
        if (!destDir.isDirectory()) throw new InvalidParameterException();
        if (!sourceFile.getName().endsWith(ZIP_EXTENTION)) throw new InvalidParameterException();

        if (uri == null) {
            fin = new FileInputStream(sourceFile);
            zin = new ZipInputStream(fin);
        } else {
            pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
            fin = new FileInputStream(pfd.getFileDescriptor());
            zin = new ZipInputStream(fin);
        }

        byte[] buffer = new byte[BUFSIZE];
        int size = 0;

        zin.available();

        // The canonical form of destDir is the base that every entry's resolved path is compared
        // against.
        String destPath = destDir.getCanonicalPath();

        for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {

            File unzipOutFile = new File(destDir.getPath() + File.separator + ze.getName());
            // 엔트리 이름으로 destDir 밖에 쓰는 것(경로 조작)을 막는다.
            String outPath = unzipOutFile.getCanonicalPath();
            // Example: with destDir /data/out, the entry ../x resolves to /data/x, which neither
            // equals /data/out nor starts with /data/out/, so extraction stops with
            // SecurityException. The equality test accepts an entry that resolves to destDir
            // itself.
            if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                throw new SecurityException();
            }

            if (ze.isDirectory()) {
                unzipOutFile.mkdirs();
                continue;
            } else {
                //파일 필터가 있으며, 해당 엔트리만 리스토어 할 때
                if (filter != null) {
                    if (filter.onProcess(unzipOutFile, ze.getName()) != true) continue;
                }
                //파일 덮어쓰기 하지 않을 때
                if (unzipOutFile.exists() && overwrite != true) {
                    zin.close();
                    throw new CantOverwriteFileException(unzipOutFile.getAbsolutePath());
                }
            }

            // Parent folders are created here because a file entry may come before its directory
            // entry, or without one.
            unzipOutFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(unzipOutFile);
            // read returns -1 at the end of the current entry, not at the end of the archive, so
            // each loop copies exactly one file.
            while ((size = zin.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }

            out.flush();
            out.close();
        }
        zin.close();

        return true;
    }

    /**
     * Logs each entry name of the zip at path, in the order the entries are stored in the archive.
     */
    public static void testZipOrder(String path) throws Exception {
        ZipInputStream zin;
        FileInputStream fin;

        File sourceFile = new File(path);

        fin = new FileInputStream(sourceFile);
        zin = new ZipInputStream(fin);

        for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {

            Log.d("sjh", "file name = " + ze.getName());
        }
    }
}
