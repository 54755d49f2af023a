/*
 * Adapts the shared library connection class to Android by giving it an app Context and spooling
 * downloaded streams into temporary files in the app cache directory. A static initializer, run
 * once when the class loads, registers an https protocol handler on port 443 and widens the
 * process-wide default date patterns. Created files are tracked per instance and deleted on
 * finalization, while cleanupTemporaryFiles clears the cache directory as a whole.
 */
package us.galvonex.pine.lite.dao;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.io.IOUtils;

import us.galvonex.taylor.io.File;

public class VolusionAdminConnection extends us.galvonex.taylor.VolusionAdminConnection {

	static {
        Protocol.registerProtocol("https", new Protocol("https", new SSLProtocolSocketFactory(), 443));
        
        // accept dates that name the time zone as 'UTC'
        @SuppressWarnings("unchecked")
		Collection<String> datePatterns = (Collection<String>) HttpMethodParams.getDefaultParams().getParameter(HttpMethodParams.DATE_PATTERNS);
        datePatterns.add("EEE, dd MMM yyyy HH:mm:ss 'UTC'");
	}
	
	public static void cleanupTemporaryFiles(Context context) {
	    // Deletes every plain file in the cache directory, including files this class did not
	    // create; subdirectories are left.
	    for (java.io.File file : context.getCacheDir().listFiles()) {
	        if (file.isFile()) {
	            file.delete();
	        }
	    }
    }

    private Context context = null;
	private Collection<File> temporaryFiles = new HashSet<File>();
	
	public VolusionAdminConnection(Context context, String host, String username, String password, boolean ssl, String characterEncoding) {
	    super(host, username, password, ssl, characterEncoding);
		this.context = context;
        setUseMemoryOverIO(true);
	}

	public VolusionAdminConnection(Context context, String host, String username, String password, boolean ssl) {
		// Uses UTF-8 as the character encoding when none is given.
		this(context, host, username, password, ssl, "UTF-8");
	}

	@Override
	protected File writeToTemporary(InputStream inputStream, String prefix, String suffix) throws IOException {
		File temporary = new File(java.io.File.createTempFile(prefix, suffix, context.getCacheDir()));
		temporary.deleteOnExit();
		temporaryFiles.add(temporary);
		// A null stream still yields an empty temporary file that is tracked and returned.
		if (inputStream != null) {
            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(temporary));
                IOUtils.copyLarge(inputStream, outputStream);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
		}
		return temporary;
	}
	
	@Override
	protected void finalize() throws Throwable {
		for (File file : temporaryFiles) {
			file.delete();
		}
	}
}
