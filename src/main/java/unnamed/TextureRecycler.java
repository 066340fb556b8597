package unnamed;

/**
 * Takes bitmaps that BitmapLoader evicts, for reuse. The loader holds none by default.
 */
public interface TextureRecycler {
}
