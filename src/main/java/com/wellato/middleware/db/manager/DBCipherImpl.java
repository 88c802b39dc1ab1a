/*
 * Implements DBCipher by handing each direction to one of four injected functions and adding
 * Base64 around them. Stream and Blob encryption Base64-encode the function's bytes. Stream
 * decryption Base64-decodes the whole input first, while Blob decryption passes the Blob straight
 * to its function. Every result is held in memory and returned as a ByteArrayInputStream.
 */
package com.wellato.middleware.db.manager;

import com.wellato.middleware.common.MiddlewareBiFunction;
import com.wellato.middleware.common.MiddlewareFunction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

public class DBCipherImpl implements DBCipher {

    private MiddlewareFunction<InputStream, byte[], Exception> compressAndEncrypt;

    private MiddlewareBiFunction<InputStream, String, byte[], Exception> uncompressAndDecrypt;

    private MiddlewareFunction<Blob, byte[], Exception> compressAndEncryptBlob;

    private MiddlewareBiFunction<Blob, String, byte[], Exception> uncompressAndDecryptBlob;

    public DBCipherImpl(MiddlewareFunction<InputStream, byte[], Exception> compressAndEncrypt,
            MiddlewareBiFunction<InputStream, String, byte[], Exception> uncompressAndDecrypt,
            MiddlewareFunction<Blob, byte[], Exception> compressAndEncryptBlob,
            MiddlewareBiFunction<Blob, String, byte[], Exception> uncompressAndDecryptBlob) {

        this.compressAndEncrypt = compressAndEncrypt;
        this.uncompressAndDecrypt = uncompressAndDecrypt;
        this.compressAndEncryptBlob = compressAndEncryptBlob;
        this.uncompressAndDecryptBlob = uncompressAndDecryptBlob;
    }

    @Override
    public InputStream compressAndEncrpyt(InputStream binaryStream) throws Exception {

        // The encoded output is about four thirds of the size: a 3-byte result becomes 4 Base64
        // bytes.
        return new ByteArrayInputStream(Base64.getEncoder().encode(compressAndEncrypt.apply(binaryStream)));
    }

    @Override
    public InputStream uncompressAndDecrypt(InputStream binaryStream, String contentType) throws Exception {

        // Reads the entire stream as UTF-8 text before decoding. Text that is not valid Base64
        // makes the decoder throw IllegalArgumentException.
        byte[] encryptedBytes = Base64.getDecoder().decode(IOUtils.toString(binaryStream,
                StandardCharsets.UTF_8));
        return new ByteArrayInputStream(uncompressAndDecrypt.apply(new ByteArrayInputStream(encryptedBytes),
                contentType));
    }

    @Override
    public InputStream compressAndEncrypt(Blob blob) throws Exception {

        // Same Base64 encoding as the stream variant, applied to the result of the Blob function.
        return new ByteArrayInputStream(Base64.getEncoder().encode(compressAndEncryptBlob.apply(blob)));
    }

    @Override
    public InputStream uncompressAndDecrypt(Blob blob, String contentType) throws Exception {

        // There is no Base64 step here, and the function's raw bytes are wrapped directly.
        return new ByteArrayInputStream(uncompressAndDecryptBlob.apply(blob, contentType));
    }

}
