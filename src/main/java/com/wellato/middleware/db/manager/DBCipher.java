/*
 * Converts stream or JDBC Blob content to a compressed, encrypted form and back. The reverse
 * direction also takes a content type.
 */
package com.wellato.middleware.db.manager;

import java.io.InputStream;
import java.sql.Blob;

public interface DBCipher {

    InputStream compressAndEncrpyt(InputStream binaryStream) throws Exception;

    InputStream uncompressAndDecrypt(InputStream binaryStream, String contentType) throws Exception;

    InputStream compressAndEncrypt(Blob blob) throws Exception;

    InputStream uncompressAndDecrypt(Blob blob, String contentType) throws Exception;
}
