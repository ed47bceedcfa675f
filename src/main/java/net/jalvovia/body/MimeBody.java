/*
 * A content body that keeps a MIME string and splits it at the first slash into media type and
 * subtype.
 */
package net.jalvovia.body;

import org.apache.http.entity.mime.content.ContentBody;

public abstract class MimeBody implements ContentBody {
	private final String mimeType;
	private final String type;
	private final String subtype;

	public MimeBody(final String mimeType) {
		super();
		if (mimeType == null) {
			throw new IllegalArgumentException("MIME type may not be null");
		}
		this.mimeType = mimeType;
		// "image/png" gives image and png, and "a/b/c" gives a and b/c. With no slash, the whole
		// string is the type and the subtype is null.
		int i = mimeType.indexOf('/');
		if (i != -1) {
			this.type = mimeType.substring(0, i);
			this.subtype = mimeType.substring(i + 1);
		} else {
			this.type = mimeType;
			this.subtype = null;
		}
	}
	@Override
	public String getMimeType() {
		return this.mimeType; 
	}

	@Override
	public String getMediaType() {
		return this.type;
	}

	@Override
	public String getSubType() {
		return this.subtype;
	}
	
}
