/*
 * Replacement for a printer vendor's LZO compressor (no registry serves it): LZO1X through the
 * served org.anarres.lzo:lzo-core.
 */
package LZO_Compress;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

public class LZOCompress {
    /** Compresses src[0..srcLen) into dst; the compressed length goes to dstLen[0]; 0 on success. */
    public int lzoCompressData(byte[] src, int srcLen, byte[] dst, int[] dstLen, byte[] workMem) {
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        lzo_uintp outLength = new lzo_uintp(dst.length);
        int result = compressor.compress(src, 0, srcLen, dst, 0, outLength);
        dstLen[0] = outLength.value;
        return result;
    }
}
