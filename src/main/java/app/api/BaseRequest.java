/*
 * Provides the shared fetch-and-parse flow for API requests. A subclass sets the flags and params,
 * then load() either reads the cached file at filePath or downloads it, decodes it as plain text
 * or DES-decrypted (optionally unzipped), and hands the string to the subclass's parse().
 * download() writes to filePath + "_tmp" and copies over the real file only on success, which sets
 * dbUpdated. load() then, if a dbListener is set, records the parsed edition in the contents
 * database once and clears dbUpdated. The flags must be set before load() or download() is called.
 */
package app.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import javax.crypto.NoSuchPaddingException;

import app.content.cache.CacheSession;
import app.content.cache.ContentDownloadReporter;
import app.content.cache.ContentsDatabase;
import app.device.FileUtil;
import app.device.HttpUtil;
import app.hash.DesCipher;

public abstract class BaseRequest {
	
	public Context context;
	public String url;
	public String filePath;
	
	public HashMap<String, String> params;
	
	public String cipherKey;
	public String cipherIv;
	public String userAgent;
	
	/**
	 * When non-null, load() casts this to CacheSession and the parsed response to EditionDetail,
	 * so only requests that yield an EditionDetail should set it.
	 */
	public ContentsDbListener dbListener = null;
	
	/**
	 * useParams selects a parameterized download, and keyed additionally selects the encrypted
	 * variant; decrypted routes reads through DES, zipped makes decrypted reads unpack a zip
	 * entry, and cacheable makes load() try the local file first.
	 */
	public boolean useParams = false;
	public boolean decrypted = false;
	public boolean keyed = false;
	public boolean zipped = false;
	public boolean cacheable = false;
	
	/**
	 * Set by a successful download and reset by load() after the database step, so a later load()
	 * from the cache does not insert again.
	 */
	public boolean dbUpdated = false;
	
	public BaseRequest(Context context, String url, String filePath) {
		this.context = context;
		this.url = url;
		this.filePath = filePath;
	}
	
	/**
	 * Returns null when the file is absent; every line gets "\n" appended, so a file without a
	 * trailing newline gains one, and an empty file yields "".
	 */
	public final String readFile() throws IOException {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		String line;
		
		if(!new File(filePath).exists()) {
			return null;
		}
		
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			while( (line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
		}finally {
			if(reader != null) reader.close();
		}
		return builder.toString();
	}
	
	/**
	 * Unlike readFile, lines are joined with no separator, so line breaks are dropped; this suits
	 * content such as JSON where newlines carry no meaning.
	 */
	public final String readDecrypted() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		String line;
		
		if(!new File(filePath).exists()) {
			return null;
		}
		
		if(zipped) {
			ZipInputStream zip = new ZipInputStream(DesCipher.decryptStream(cipherKey, new FileInputStream(filePath), cipherIv));
			// Only the first zip entry is read; later entries are not touched.
			zip.getNextEntry();
			try {
				reader = new BufferedReader(new InputStreamReader(zip, "UTF8"));
				while((line = reader.readLine()) != null) {
					builder.append(line);
				}
			}finally {
				if(reader != null) reader.close();
			}
		}else {
			try {
				reader = new BufferedReader(new InputStreamReader(DesCipher.decryptStream(cipherKey, new FileInputStream(filePath), cipherIv), "UTF8"));
				while((line = reader.readLine()) != null) {
					builder.append(line);
				}
			}finally {
				if(reader != null) reader.close();
			}
		}
		return builder.toString();
	}
	
	public final String download() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		boolean success = true;
		
		if(HttpUtil.isNetworkConnected(context)) {
			// Downloading into a temporary file keeps the previous cached copy intact if the
			// transfer fails part way.
			String tmpPath = filePath + "_tmp";
			File tmpFile = new File(tmpPath);
			File tmpDir = new File(tmpFile.getParent());
			if(!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			
			try {
				if(useParams) {
					if(keyed) {
						FileUtil.downloadEncryptedFile(context, this.url, tmpPath, userAgent, params, cipherKey, cipherIv);
					}else {
						FileUtil.downloadFileWithParams(context, this.url, tmpPath, userAgent, params);
					}
				}else {
					FileUtil.downloadFile(context, this.url, tmpPath, userAgent);
				}
			}catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			
			if(success) {
				File tmp = new File(filePath + "_tmp");
				File file = new File(filePath);
				File dir = new File(file.getParent());
				
				if(!dir.exists()) {
					dir.mkdirs();
				}
				
				try {
					FileChannel src = new FileInputStream(tmp).getChannel();
					FileChannel dest = new FileOutputStream(file).getChannel();
					// Copies the whole temp file over the target, then deletes the temp; any
					// failure here leaves success false, so dbUpdated stays unset.
					src.transferTo(0, src.size(), dest);
					src.close();
					dest.close();
					tmp.delete();
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				
				if(success) dbUpdated = true;
			}
		}
		
		// Also reached when offline: the existing file, if any, is read and returned, so a null
		// result means neither the download nor the cache produced a file.
		if(!new File(filePath).exists()) {
			return null;
		}
		
		String result = null;
		if(decrypted) {
			result = readDecrypted();
		}else {
			result = readFile();
		}
		
		return result;
	}
	
	/**
	 * Reads only the local file, never the network; read errors give null instead of an exception.
	 */
	public BaseResponse parseCached() {
		if(!new File(filePath).exists()) {
			return null;
		}
		
		String result;
		if(decrypted) {
			try {
				result = readDecrypted();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}else {
			try {
				result = readFile();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return parse(result);
	}
	
	public BaseResponse load() {
		String result = null;
		
		if(cacheable) {
			try {
				if(decrypted) {
					result = readDecrypted();
				}else {
					result = readFile();
				}
			}catch (Exception e) {
	            e.printStackTrace();
	            return null;
			}
			
			// Example: a cacheable request whose file is empty reads "", which falls through to
			// download().
			if(result == null || result.equals("")) {
				// キャッシュからデータが取れなかったのでダウンロードする
				try {
					result = download();
				}catch (Exception e) {
		            e.printStackTrace();
		            return null;
				}
			}
		}else {
			try {
				result = download();
			}catch (Exception e) {
	            e.printStackTrace();
	            return null;
			}
		}
		
		// An empty string counts as no data, the same as null.
		if(result == null || result.equals("")) return null;
		
		BaseResponse r = parse(result);
		
		if(r != null) {
			r.contentJsonFilePath = filePath;
			r.contentJsonUrl = url;
			
			// キャッシュのDBを更新
			if(dbUpdated) {
				if(dbListener != null) {
					CacheSession cs = (CacheSession) dbListener;
					EditionDetail dr = (EditionDetail) r;
					
					ContentsDatabase db = new ContentsDatabase(cs.context, "contents_db", null);
					// A non-empty result for the code, version and date triple means the edition
					// is already recorded, so nothing is inserted or reported.
					String[] res = db.query(dr.magazineCode, dr.version, dr.date);
					
					if(res.length == 0) {
						try {
							// The first column gets SQL NULL and the last two get 0; each string
							// passes through sqlLiteral to double its single quotes.
							db.execute(String.format("INSERT INTO tbl_contents_info VALUES (null, '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, %d)",
									sqlLiteral(dr.magazineCode), sqlLiteral(dr.categoryCode), sqlLiteral(dr.version), sqlLiteral(dr.contentId), sqlLiteral(dr.date),
									sqlLiteral(FileUtil.getStoragePath(cs.context, cs.useExternal) + cs.basePath + dr.magazineCode + "/" + dr.displayDate + "/"), sqlLiteral(dr.contentJsonFilePath), sqlLiteral(dr.contentJsonUrl), sqlLiteral(dr.endDate),
									0, 0));
						}catch (Exception e) {
				            e.printStackTrace();
				            // On insert failure dbUpdated is cleared and the response is still
				            // returned, so the caller gets data even though the row is absent.
				            dbUpdated = false;
				            return r;
						}
						
						// The reporter thread starts only when a content download URL is
						// configured, and only after the row has been inserted.
						if(!cs.config.settings.contentDlUrl.equals("")) {
							Thread th = new Thread(new ContentDownloadReporter(cs, dr));
							th.start();
						}
					}
				}
				dbUpdated = false;
			}
		}
		
		return r;
	}
	
	/**
	 * Turns the raw reply string into the subclass's response type; the implementations shown
	 * return null on a parse error instead of throwing.
	 */
	public abstract BaseResponse parse(String s);
	
	// SQL文字列リテラル用に単一引用符をエスケープする
	private static String sqlLiteral(Object value) {
		// null passes through unchanged; for example it's becomes it''s.
		if(value == null) return null;
		return String.valueOf(value).replace("'", "''");
	}

}
