package it.drabevan.android.semcalib;

public class SEMCAURI {

	
	private static final String SEMCA_SCHEMA = "semca://";
	
	
	/** Class DecodedUri */
	public static class SEMCADecodedUri {	
		public String idRelease;
		public String idPage;
		public String contentType;
		public String pageType;
		public String idContent;
		public SEMCADecodedUri() {
			this.idRelease = null;
			this.idPage = null;
			this.contentType = null;
			this.pageType = null;
			this.idContent = null;
		}
		public boolean isRelease() {
			return this.idRelease != null;
		}
		public boolean isContent() {
			return this.idContent != null;
		}
		public boolean isCached(String idRelease,
		                        boolean doRelease
		) {
			// True only for a decoded release whose id matches, and only when doRelease is set.
			return this.isRelease() && doRelease && this.idRelease.equals(idRelease);
		}
	}
	
	
	/**
	 * Decodes a SEMCA URI to a structured object
	 * @param uri string
	 * @return DecodedUri object, or null if input is not "Seems" SEMCA Uri
	 */
	public static SEMCADecodedUri decodeUri(String uri) {
		try {
			if (seemsSEMCAUri(uri)) {
				String d = uri.trim().substring(SEMCA_SCHEMA.length());
				String[] parts = d.split("/");
				SEMCADecodedUri dec = new SEMCADecodedUri();
				if ("release".equals(parts[0])) {
					dec.idRelease = parts[1];
					if ("point".equals(parts[2])) {
						dec.contentType = "point";
						dec.idPage = parts[3];
					} else if ("route".equals(parts[2])) {
						dec.contentType = "route";
						dec.idPage = parts[3];
					} else if ("cover".equals(parts[2])) {
						dec.contentType = "cover";
					}
				} else if ("content".equals(parts[0])) {
					if ("point".equals(parts[1])) {
						dec.idContent = parts[2];
						dec.contentType = "point";
					} else if ("route".equals(parts[1])) {
						dec.idContent = parts[2];
						dec.contentType = "route";
					} else if ("service".equals(parts[1])) {
						dec.idContent = parts[2];
						dec.contentType = "service";
					}
				}
				return dec;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Check if a URI Seems to be SEMCA-Compatible
	 */
	public static boolean seemsSEMCAUri(String uri) {
		return uri != null && uri.trim().startsWith(SEMCA_SCHEMA);
	}
	
	
}
