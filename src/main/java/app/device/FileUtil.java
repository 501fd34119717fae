/*
 * Downloads HTTP responses to disk, hashes files, copies and deletes directory trees, and picks a
 * storage root. The three download methods share one flow: create the parent directory, get a
 * response through HttpUtil on the shared HttpClientHolder client, turn 403 into
 * ForbiddenException and other failures into a plain Exception, stream the body into path +
 * "_tmp", then rename that file to the final path. They differ only in the request: a GET, a form
 * POST or an encrypted POST. Each returns the size from the Content-Length header, not a count of
 * bytes written.
 */
package app.device;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileUtil {
	/**
	 * Thrown when the server answers 403, so callers can tell a refusal apart from other download
	 * failures.
	 */
	public static class ForbiddenException extends Exception {}
	
    /**
     * Sends a GET with the given user agent and saves the body at filePath; context is not used.
     */
    public static int downloadFile(Context context, String url, String filePath, String userAgent) throws Exception {
    	int fileSize = 0;
    	
        // The body goes to a sibling temp file first, so filePath only appears once the whole body
        // has been written.
        File file = new File(filePath + "_tmp");
        File dir = file.getParentFile();
        if (dir.exists() == false) {
            if (dir.mkdirs() == false) {
                throw new IOException();
            }
        }
        Response response;
        try {
            OkHttpClient client = HttpClientHolder.INSTANCE.client;
            Request request = HttpUtil.newRequestBuilder(url, userAgent).build();
            Call call = client.newCall(request);

            response = call.execute();
            // Any failure except 403 is closed and thrown here, so it is printed and rethrown by
            // the catch below; for example, a 404 ends here.
            if (response.isSuccessful() == false && response.code() != 403) {
            	response.close();
            	throw new Exception();
            }
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

        // Only a 403 reaches this branch, because the check above already threw for every other
        // unsuccessful code.
        if (!response.isSuccessful()) {
        	response.close();
        	if (response.code() == 403) {
        		throw new ForbiddenException();
        	}
            throw new Exception();
		}
    	// A missing header gives "0", and a value that does not parse as an int leaves fileSize at
    	// 0, so 0 can mean either case.
    	String len = response.header("Content-Length", "0");
    	if (len != null) {
    		try {
    			fileSize = Integer.parseInt(len);
    		}
    		catch (Exception e) {
    		}
    	}

        BufferedOutputStream fileOut = null;
        BufferedInputStream responseIn = null;
        // The copy uses 8196-byte chunks, matching the buffer size of both streams below.
        byte [] data = new byte[8196];
        try {
            InputStream responseInputStream = response.body().byteStream();
            responseIn = new BufferedInputStream(responseInputStream, 8196);
            fileOut = new BufferedOutputStream(new FileOutputStream(file, false), 8196);

            // read returns -1 only at the end of the body, so the loop writes every chunk,
            // including short ones.
            int readByte = responseIn.read(data);
            while (readByte != -1) {
                fileOut.write(data, 0, readByte);
                readByte = responseIn.read(data);
            }

            fileOut.flush();

            // Runs only after flush, so a failure while streaming leaves just the temp file
            // behind; the result of renameTo is not checked.
            file.renameTo(new File(filePath));
            
        } finally {
            if (fileOut != null) {
                fileOut.close();
            }

            if (responseIn != null) {
                responseIn.close();
            }
        }

        return fileSize;
    }

    /**
     * Hashes the file in 1 KB reads and returns the 16-byte MD5 digest as 24 Base64 characters
     * without line breaks.
     */
    public static String md5(String filePath) throws IOException, NoSuchAlgorithmException {
    	InputStream input  = new FileInputStream(filePath);
    	byte[] buffer = new byte[1024];
    	MessageDigest md5 = MessageDigest.getInstance("MD5");
    	int numRead= 0;
    	
    	while (true) {
    		numRead = input.read(buffer);
    		// A read of 0 bytes adds nothing and the loop keeps going; only -1 ends it.
    		if (numRead > 0) {
    			md5.update(buffer, 0, numRead);
    		}
    		if (numRead == -1) {
    			break;
    		}
    	}
    	input.close();
    	
    	return Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
    }

    /**
     * Copies a file or a whole directory tree, recursing into each child name from source.list()
     * with the same name under target.
     */
    public static void copyFile(File source, File target) throws IOException {
        if(source.isDirectory() ){  
            if(!target.exists() && !target.mkdirs()){
                throw new IOException("Cannot create dir " + target.getAbsolutePath());  
            }

            final String[] sourceChildren = source.list();
            for(int i=0; i < sourceChildren.length; i++){  
                copyFile(new File(source, sourceChildren[i]),new File(target, sourceChildren[i]));  
            }
        }else{
            // A target file that already exists is left untouched, so a copy never overwrites; a
            // rerun only fills in missing files.
            if ( target.exists() ) {
                return;
            }  
              
            final File parent = target.getParentFile();  
            if( parent != null && !parent.exists() && !parent.mkdirs() ){
                throw new IOException("Cannot create dir " + parent.getAbsolutePath());  
            }
            
            InputStream in = new FileInputStream(source);  
            OutputStream out = new FileOutputStream(target);  
            
            source.toString();
            target.toString();

            byte[] buf = new byte[1024];
            int len;
            // The loop ends on the first read that returns 0 or less, which for a file stream
            // means end of file.
            while((len = in.read(buf)) > 0){  
                out.write(buf, 0, len);  
            }
            
            in.close();  
            out.close();  
        }
    }
    
    /**
     * Deletes depth first: children are removed before their directory, because File.delete cannot
     * remove a directory that still has entries.
     */
    public static void deleteRecursively(String path) {
    	File file = new File(path);
        if (file.isDirectory()){
        	String[] entries = file.list();
        	if (entries != null) {
	            for (String name: entries) {
	            	
	            	// Joins names without doubling the separator: "a/" and "b" give "a/b", and "a"
	            	// and "b" also give "a/b".
	            	if (path.endsWith("/")) {
	            		deleteRecursively(path + name);
	            	}
	            	else {
	            		deleteRecursively(path + "/" + name);
	            	}
	            }
        	}
        }
        // Also runs for plain files and for paths that do not exist; the boolean result of delete
        // is ignored, so failures are silent.
        file.delete();
    }

	/**
	 * Same flow as downloadFile, but the request is a form POST of params built by
	 * HttpUtil.postForm.
	 */
	public static int downloadFileWithParams(Context context, String url, String filePath, String userAgent,
			HashMap<String, String> params) throws Exception {
    	
    	int fileSize = 0;
    	
        File file = new File(filePath + "_tmp");
        File dir = file.getParentFile();
        if (dir.exists() == false) {
            if (dir.mkdirs() == false) {
                throw new IOException();
            }
        }
        Response response;
        try {
            // postForm itself closes and throws on 404, 403 and every other unsuccessful code, so
            // the response it returns has already passed the check below.
            response = HttpUtil.postForm(url, params, userAgent);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

        if (!response.isSuccessful()) {
        	if (response.code() == 403) {
        		throw new ForbiddenException();
        	}
            throw new Exception();
		}
    	String len = response.header("Content-Length", "0");
    	if (len != null) {
    		try {
    			fileSize = Integer.parseInt(len);
    		}
    		catch (Exception e) {
    		}
    	}

        BufferedOutputStream fileOut = null;
        BufferedInputStream responseIn = null;
        byte [] data = new byte[8196];
        try {
            InputStream responseInputStream = response.body().byteStream();
            responseIn = new BufferedInputStream(responseInputStream, 8196);
            fileOut = new BufferedOutputStream(new FileOutputStream(file, false), 8196);

            int readByte = responseIn.read(data);
            while (readByte != -1) {
                fileOut.write(data, 0, readByte);
                readByte = responseIn.read(data);
            }

            fileOut.flush();

            file.renameTo(new File(filePath));
        } finally {
            if (fileOut != null) {
                fileOut.close();
            }

            if (responseIn != null) {
                responseIn.close();
            }
        }

        return fileSize;
	}

	/**
	 * Same flow again, with params sent through HttpUtil.postEncrypted under key and iv; it
	 * declares no checked exceptions.
	 */
	public static int downloadEncryptedFile(Context context, String url, String path, String userAgent,
                                             HashMap<String, String> params, String key, String iv) {
		// The whole body sits in one try so that any checked exception, such as IOException or
		// ForbiddenException, reaches sneakyThrow at the end.
		try {
	    	int fileSize = 0;
	    	
	        File file = new File(path + "_tmp");
	        File dir = file.getParentFile();
	        if (dir.exists() == false) {
	            if (dir.mkdirs() == false) {
	                throw new IOException();
	            }
	        }
	        
	        Response response;
	        try {
	        	response = HttpUtil.postEncrypted(url, params, userAgent, key, iv);
			} catch (Exception e) {
				throw e;
			}
	
	        if (response.isSuccessful() == false) {
	        	if (response.code() == 403) {
	        		throw new ForbiddenException();
	        	}
	            throw new Exception();
			}
	    	
	    	String len = response.header("Content-Length", "0");
	    	if (len != null) {
	    		try {
	    			fileSize = Integer.parseInt(len);
	    		}
	    		catch (Exception e) {
	    		}
	    	}
	
	        BufferedOutputStream fileOut = null;
	        BufferedInputStream responseIn = null;
	        byte [] data = new byte[8196];
	        try {
	            InputStream responseInputStream = response.body().byteStream();
	            responseIn = new BufferedInputStream(responseInputStream, 8196);
	            fileOut = new BufferedOutputStream(new FileOutputStream(file, false), 8196);
	
	            int readByte = responseIn.read(data);
	            while (readByte != -1) {
	                fileOut.write(data, 0, readByte);
	                readByte = responseIn.read(data);
	            }
	
	            fileOut.flush();
	
	            file.renameTo(new File(path));
	        } finally {
	            if (fileOut != null) {
	                fileOut.close();
	            }
	
	            if (responseIn != null) {
	                responseIn.close();
	            }
	        }
	
	        return fileSize;
		} catch (Throwable t) {
			// sneakyThrow always throws, so the throw statement is never reached; it only lets the
			// compiler accept that the method ends here.
			throw sneakyThrow(t);
		}
    }
	
	/**
	 * Both results end with "/", so callers can append a relative name directly.
	 */
	public static String getStoragePath(Context context, boolean usePublic) {
		String storagePath = null;
		
		if (usePublic == true) {
			// With usePublic set, the root is the shared external storage directory; otherwise it
			// is the app's private data directory.
			storagePath = Environment.getExternalStorageDirectory() + "/";
		}
		else {
			storagePath = context.getApplicationInfo().dataDir + "/";
		}
		
		return storagePath;
	}

	// Rethrows a checked exception without declaring it in the caller's signature.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
