/*
 * Replacement for a printer vendor's byte helper (no registry serves it).
 */
package print;

public class PublicFunction {
    /** A new array: dst[0..dstPos) followed by src[srcPos..srcPos+len). */
    public byte[] ArrayCopy(byte[] dst, int dstPos, byte[] src, int srcPos, int len) {
        byte[] result = new byte[dstPos + len];
        if (dst != null) {
            System.arraycopy(dst, 0, result, 0, Math.min(dstPos, dst.length));
        }
        System.arraycopy(src, srcPos, result, dstPos, len);
        return result;
    }
}
