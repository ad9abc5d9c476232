/*
 * Holds a multi-frame image read from Flags' current input. load reads a header byte whose low 4
 * bits give the frame count and whose bits 4 and 5 give the format. Format 32 stores 8-bit indexed
 * pixels with one palette per frame and builds RGB images on demand. Format 0 stores an encoded
 * image blob plus per-frame patch bytes that are copied in at offset 33 before decoding. setFrame
 * decodes a frame lazily and must precede drawing, since both draw methods use currentFrame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
  
  protected Image[] images;
  
  protected int frameCount;
  
  protected int paletteSize;
  
  public int width;
  
  public int height;
  
  /**
   * One patch per frame. Patch 0 is copied from the blob itself, so frame 0 can be restored after
   * another frame's patch has overwritten those bytes.
   */
  protected byte[][] framePatches;
  
  protected byte[] pixels;
  
  /**
   * Stays -1 until setFrame selects a frame.
   */
  protected int currentFrame = -1;
  
  protected int dataSize;
  
  protected int patchLength;
  
  protected byte format;
  
  protected int[][] palettes;
  
  private void readPalettes()
  {
    this.paletteSize = Flags.readUnsignedByte();
    if (this.paletteSize == 0) {
      // A count byte of 0 stands for 256 entries, which do not fit in a byte.
      this.paletteSize = 256;
    }
    // One palette per frame, so all frames share the pixel indices but differ in color.
    this.palettes = new int[this.frameCount][this.paletteSize];
    for (int i = 0; i < this.frameCount; i++) {
      for (int j = 0; j < this.paletteSize; j++)
      {
        this.palettes[i][j] = Flags.readInt();
      }
    }
    this.width = Flags.readShort() & 0xFFFF;
    this.height = Flags.readShort() & 0xFFFF;
    int size = this.width * this.height;
    this.pixels = new byte[size];
    for (int i = 0; i < size; i++) {
      this.pixels[i] = Flags.readSignedByte();
    }
  }
  
  private void buildRgbFrame(int frame)
  {
    int[] rgb = new int[this.width * this.height];
    int size = this.width * this.height;
    for (int i = 0; i < size; i++) {
      // Each pixel byte is masked to 0 to 255 and used as an index into this frame's palette.
      rgb[i] = this.palettes[frame][(this.pixels[i] & 0xFF)];
    }
    this.images[frame] = Image.createRGBImage(rgb, this.width, this.height, true);
    // Requests a collection right after the temporary RGB array goes out of use.
    System.gc();
  }
  
  private void drawRgbRegion(Graphics g, int sx, int sy, int w, int h, int flipped, int x, int y, int anchor)
  {
    // Maps flag bits to MIDP Sprite transforms: bit 0 gives TRANS_MIRROR (2), bit 1 gives
    // TRANS_MIRROR_ROT180 (1), and both together give TRANS_ROT180 (3).
    int trans = 0;
    if ((flipped & 1) != 0) {
      trans = 2;
    }
    if ((flipped & 0x2) != 0) {
      trans |= 1;
    }
    g.drawRegion(this.images[this.currentFrame], sx, sy, w, h, trans, x, y, anchor);
  }
  
  final void load()
  {
    byte flags = Flags.readSignedByte();
    this.frameCount = ((byte)(flags & 0xF));
    this.format = ((byte)(flags & 0x30));
    if (this.format == 32) {
      readPalettes();
    }
    this.images = new Image[this.frameCount];
    if (this.format == 0)
    {
      this.dataSize = Flags.readInt();
      this.patchLength = Flags.readShort() & 0xFFFF;
      this.pixels = Flags.readBytes(this.dataSize);
      // Width and height are read as big-endian 16-bit values from fixed offsets in the blob.
      this.width = ((this.pixels[18] & 0xFF) << 8 | this.pixels[19] & 0xFF);
      this.height = ((this.pixels[22] & 0xFF) << 8 | this.pixels[23] & 0xFF);
      if (this.frameCount > 1)
      {
        this.framePatches = new byte[this.frameCount][];
        this.framePatches[0] = new byte[this.patchLength];
        for (int i = 0; i < this.patchLength; i++) {
          // The bytes at offset 33 of the loaded blob become frame 0's patch.
          this.framePatches[0][i] = this.pixels[(33 + i)];
        }
        for (int i = 1; i < this.frameCount; i++) {
          this.framePatches[i] = Flags.readBytes(this.patchLength);
        }
      }
    }
    // A single-frame sheet is decoded right away, and its pixels, palettes and patches are
    // dropped.
    if (this.frameCount == 1)
    {
      setFrame(0);
      releaseData(false);
    }
  }
  
  final void setFrame(int frame)
  {
    // Frames at or beyond frameCount are ignored, and currentFrame keeps its old value.
    if (frame >= this.frameCount) {
      return;
    }
    if (this.images[frame] == null) {
      loadFrame(frame);
    }
    this.currentFrame = frame;
  }
  
  final void loadFrame(int frame)
  {
    if (frame >= this.frameCount) {
      return;
    }
    if (this.format == 32)
    {
      if (this.images[frame] == null) {
        buildRgbFrame(frame);
      }
      return;
    }
    // The frame's patch is written over the shared blob before decoding, so the blob holds
    // whichever frame was decoded last.
    if (this.frameCount > 1) {
      for (int i = 0; i < this.patchLength; i++) {
        this.pixels[(33 + i)] = this.framePatches[frame][i];
      }
    }
    this.images[frame] = Image.createImage(this.pixels, 0, this.dataSize);
  }
  
  final void drawFrame(Graphics g, int x, int y, int anchor)
  {
    g.drawImage(this.images[this.currentFrame], x, y, anchor);
  }
  
  /**
   * First clamps the source rectangle to the sheet and returns if nothing is left. For example, sx
   * -5 with w 20 becomes sx 0 with w 15.
   */
  final void drawFrameRegion(Graphics g, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
  {
    if (sx >= this.width) {
      return;
    }
    if (sy >= this.height) {
      return;
    }
    if (sx + w <= 0) {
      return;
    }
    if (sy + h <= 0) {
      return;
    }
    if (sx < 0)
    {
      w += sx;
      sx = 0;
    }
    if (sy < 0)
    {
      h += sy;
      sy = 0;
    }
    if (sx + w >= this.width) {
      w = this.width - sx;
    }
    if (sy + h >= this.height) {
      h = this.height - sy;
    }
    if (this.format == 32)
    {
      drawRgbRegion(g, sx, sy, w, h, transform, x, y, anchor);
      return;
    }
    // Format 0 draws a region by clipping at x, y and shifting the whole image by -sx, -sy. The
    // clip stays set for the caller, and with transform bit 0 set, nothing is drawn.
    g.setClip(x, y, w, h);
    if ((transform & 0x1) != 0) {
      return;
    }
    g.drawImage(this.images[this.currentFrame], x - sx, y - sy, anchor);
  }
  
  final void releaseFrame(int idx)
  {
    // setFrame decodes the frame again later, which needs pixels and, for several frames, patches
    // or palettes still held.
    this.images[idx] = null;
  }
  
  private void releaseData(boolean keepFrames)
  {
    // Passing true keeps palettes and patches but still drops pixels.
    if (!keepFrames)
    {
      this.palettes = null;
      this.framePatches = null;
    }
    this.pixels = null;
    System.gc();
  }
}
