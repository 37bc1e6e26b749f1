import javax.microedition.lcdui.Graphics;

/**
 * Message box state: the static mode is -1 when cleared, 0 for plain text and 1 for an item name
 * with its count.
 */
public final class MessageView implements Controllable {
   public static int mode;
   int[] glyphs = new int[4];
   char[] text = new char[64];
   int length = -1;
   char[] counterText = new char[3];
   int digitsStart = -1;
   boolean visible = false;
   int iconFrame = -1;
   ImageBank bank;
   Sprite sprite;

   MessageView() {
      this.bank = BattleScreen.getHudBank();
      this.sprite = new Sprite(this.bank, 0, 0);
      this.sprite.setAnim(13);
   }

   /**
    * Clearing nulls the arrays, so a later load must run before the text is drawn again.
    */
   public final void clear() {
      this.visible = false;
      this.text = null;
      mode = -1;
      this.counterText = null;
      this.digitsStart = -1;
      this.length = -1;
      this.iconFrame = -1;
   }

   public final void show(int id) {
      this.visible = true;
      // The buffer is made anew for each load with room for 150 chars, more than the 64 set at
      // construction.
      this.text = new char[150];
      this.length = Game.font.copyPageChars(id, this.text, 0);
      mode = 0;
      this.counterText = null;
      this.digitsStart = -1;
   }

   public final void showItem(int id) {
      this.visible = true;
      this.text = Game.items.getName(id);
      mode = 1;
      this.counterText = String.valueOf(Game.session.getItemCount(id)).toCharArray();
      // The count digits are drawn starting at position 42.
      this.digitsStart = 42;
   }

   // ---- the battle's boxes ----

   /** The element of the action shown; the icon drawn is iconFrame. */
   int iconType;

   public final void hide() {
      this.visible = false;
   }

   /**
    * Draws the box as a 14-pixel strip across the screen at y: the text up to its first 0 char,
    * and in mode 1 the icon before it and the counter at the right end.
    */
   final void draw(Graphics g, int y) {
      if (!this.visible || this.text == null) {
         return;
      }
      g.setColor(0x202040);
      g.fillRect(2, y, 172, 14);
      int x = 6;
      if (mode == 1 && this.iconFrame >= 0) {
         this.bank.paintFrame(this.iconFrame, x, y + 1, 0);
         x += 13;
      }
      int n = 0;
      while (n < this.text.length && this.text[n] != 0) {
         n++;
      }
      Game.font.drawTextAligned(this.text, 0, n, x, y + 1, 0, 0);
      if (mode == 1 && this.counterText != null) {
         Game.font.drawTextAligned(this.counterText, 0, this.counterText.length, 170, y + 1, 0, 8);
      }
   }
}
