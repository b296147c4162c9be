package com.selvilia.oteklibrary2;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class FileLib {
    /**
     * Size of buffer for reading the file. 64KB.
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * TAG for the log messages.
     */
    private static final String TAG = "AssetsHelper";

    /**
     * Used to have an access to assets.
     */
    private Context m_context;

    /**
     * Creates new FileLib object.
     * @param context  the context to get access to assets.
     */
    public FileLib(final Context context) {
        m_context = context;
    }

    /**
     * Reads all the text from the asset file by the given relative path.
     * Can read UTF-8 BOM file.
     * @param path  the relative path to the file with asset.
     * @return  all the text in the file or empty string if there was an error.
     */
    public String readAllTextFromFileInAssets(final String path) {
        // Returns "" on any read error, so callers cannot tell a failure from an empty file.
        InputStream stream = null;
        try {
            stream = m_context.getAssets().open(path);
            return readAllText(stream);
        }
        catch (final IOException e) {
            Log.e(TAG, "Error on asset reading.", e);
        }
        finally {
            closeStream(stream);
        }
        return "";
    }

    /**
     * Reads all text from the given input stream.
     * @param inputStream - the stream to read from.
     * @return text from the stream.
     * @throws IOException .
     */
    private static String readAllText(final InputStream inputStream) throws IOException {
        final Reader reader = new InputStreamReader(inputStream);
        final char[] buffer = new char[BUFFER_SIZE];
        int read;
        final StringBuilder builder = new StringBuilder();
        // Stops at -1 from the reader at end of stream.
        while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
            builder.append(buffer, 0, read);
        }
        // Decoded with the platform default charset; a leading U+FEFF from a UTF-8 BOM is then
        // dropped.
        final String res = builder.toString();

        //	remove BOM
        return ((res.length() > 0) && (res.toCharArray()[0] == '\uFEFF')) ? res.substring(1) : res;
    }

    /**
     * Closes the given input stream.
     * @param inputStream  the stream to close. Can be null.
     */
    private static void closeStream(final InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (final IOException e) {
                Log.e(TAG, "Error on asset reading.", e);
            }
        }

    }
    
    
	/**
	 * Returns "" when external storage is removed or any lookup fails; callers treat "" as no
	 * directory.
	 */
	public static String getExternalDataFileDir(Context context) {
		String strDir = "";
		try {
			String extState = Environment.getExternalStorageState();
			if (extState.equals(Environment.MEDIA_REMOVED)) return strDir;

	        if (android.os.Build.VERSION.SDK_INT >= 8)
	        	strDir = context.getExternalFilesDir(null).getAbsolutePath();
	        else
	            strDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName()).getAbsolutePath();

		} catch (Exception e) {
		}
		return strDir;
	}

	public String readTextFromExternalDataFile(String pPath) {
		
		String tContents = "";

		File file;
		FileInputStream stream = null;

		try {
			String tPath = getExternalDataFileDir(m_context);
			// Falls back to internal app storage when no external directory is available.
			if (tPath.length() <= 0) tPath = m_context.getFilesDir().getPath();
			
			tPath += "/";
			file = new File(tPath + pPath);
			// A missing file yields "" without attempting to open it.
			if (!file.exists()) return "";
			
			stream = new FileInputStream(file);
		    tContents = readAllText(stream);

		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			closeStream(stream);

		}

		return tContents;
	}
	
    /**
     * This overload is chosen for FileInputStream arguments and, unlike the InputStream one, keeps
     * any BOM.
     */
    private static String readAllText(FileInputStream inputStream) throws IOException {
        final int BUFFER_SIZE = 65536;
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
  
        final StringBuilder builder = new StringBuilder();
        char[] buffer = new char[BUFFER_SIZE];

        int read;
        while ((read = br.read(buffer, 0, buffer.length)) > 0) {
            builder.append(buffer, 0, read);
        }
        
        return builder.toString();    
    }

	/**
	 * Closes the given input stream.
	 * @param inputStream  the stream to close. Can be null.
	 */
	private static void closeStream(final FileInputStream inputStream) {
	    if (inputStream != null) {
	        try {
	            inputStream.close();
	        }
	        catch (final IOException e) {
	            Log.e(TAG, "Error on asset reading.", e);
	        }
	    }
	
	}
	
	public static Boolean isFileExsist(String pFilePath) {
		File pFile = new File(pFilePath);
		return pFile.exists();
	}
	
	/**
	 * Returns 0 on success and -1 when the source is missing or the rename fails; paths are joined
	 * by plain concatenation, so directories must end with a separator.
	 */
	public int moveFile(String inputPath, String fileName, String outputPath) {
	    
		int moved = -1;

    	File inFile = new File(inputPath + fileName);
        if (inFile.exists()) {
	    	File outFile = new File(outputPath + fileName);
	    	if (outFile.exists()) {
	    		// Any existing target is deleted first, so a failed rename can still leave the
	    		// destination gone.
	    		outFile.delete();
	    	}
	    	long lastModified = inFile.lastModified();

		    try {
	            boolean renamed = inFile.renameTo(outFile);
	            if (renamed) {

	            	File outFile1 = new File(outputPath + fileName);
	            	// Restores the original timestamp on the moved file.
	            	outFile1.setLastModified(lastModified);
	                moved = 0;

	            }
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	    
	    return moved;

	}
	
	public void InputStreamToFile(InputStream inputStream, String strDestFilePath)
	{
		OutputStream output = null;
		try {
			// The input stream is not closed here; output is closed also when the copy fails.
			output = new FileOutputStream(new File(strDestFilePath));
			byte[] buffer = new byte[60 * 1024];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
			    output.write(buffer, 0, read);
			}
			output.close();
		} catch (Exception e) {
            Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
			if (output != null) {
				try { output.close(); } catch (IOException e2) { }
			}

		}
	}
}
