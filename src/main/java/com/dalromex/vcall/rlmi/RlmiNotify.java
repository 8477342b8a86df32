package com.dalromex.vcall.rlmi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The body of a resource-list NOTIFY split into its parts. A multipart body (RFC 2046, with the
 * boundary given in the content type) gives one chunk per part, with the part's own Content-Type;
 * any other body is a single chunk.
 */
public class RlmiNotify {

	private static final Pattern BOUNDARY_PATTERN = Pattern.compile("boundary\\s*=\\s*(?:\"([^\"]+)\"|([^;\\s]+))",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern HEADERS_END_PATTERN = Pattern.compile("\r?\n\r?\n");

	public static class Chunk {
		private final String mContentType;
		private final String mBody;

		public Chunk(String contentType, String body) {
			mContentType = contentType;
			mBody = body;
		}

		public String getContentType() {
			return mContentType;
		}

		public String getBody() {
			return mBody;
		}
	}

	private final List<Chunk> mChunks = new ArrayList<Chunk>();

	public RlmiNotify(String contentType, String content) {
		String boundary = null;
		if (contentType != null && contentType.trim().toLowerCase().startsWith("multipart/")) {
			Matcher m = BOUNDARY_PATTERN.matcher(contentType);
			if (m.find()) {
				boundary = m.group(1) != null ? m.group(1) : m.group(2);
			}
		}
		if (boundary == null || content == null) {
			mChunks.add(new Chunk(contentType, content));
		} else {
			parseParts(content, "--" + boundary);
		}
	}

	/**
	 * Text between two delimiter lines is one part; the preamble before the first delimiter and
	 * everything after the closing "--boundary--" are dropped.
	 */
	private void parseParts(String content, String delimiter) {
		String[] pieces = content.split(Pattern.quote(delimiter));
		for (int i = 1; i < pieces.length; i++) {
			String piece = pieces[i];
			if (piece.startsWith("--")) {
				break;
			}
			mChunks.add(parsePart(piece));
		}
	}

	private static Chunk parsePart(String piece) {
		// the rest of the delimiter line
		int lineEnd = piece.indexOf('\n');
		String part = lineEnd >= 0 ? piece.substring(lineEnd + 1) : "";
		String headers;
		String body;
		Matcher m = HEADERS_END_PATTERN.matcher(part);
		if (m.find()) {
			headers = part.substring(0, m.start());
			body = part.substring(m.end());
		} else {
			headers = part;
			body = "";
		}
		// the line break before the next delimiter belongs to the delimiter
		if (body.endsWith("\r\n")) {
			body = body.substring(0, body.length() - 2);
		} else if (body.endsWith("\n")) {
			body = body.substring(0, body.length() - 1);
		}
		String contentType = null;
		for (String header : headers.split("\r?\n")) {
			int colon = header.indexOf(':');
			if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Type")) {
				contentType = header.substring(colon + 1).trim();
			}
		}
		return new Chunk(contentType, body);
	}

	public int getChunksCount() {
		return mChunks.size();
	}

	public Chunk getChunk(int index) {
		return mChunks.get(index);
	}
}
