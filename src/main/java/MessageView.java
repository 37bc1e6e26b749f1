/**
 * Message box state: the static mode is -1 when cleared, 0 for plain text and 1 for a name with a
 * level counter.
 */
public final class MessageView implements Controllable {
   public static int mode;
   int[] glyphs = new int[4];
   char[] text = new char[64];
   int length = -1;
   char[] counterText = new char[3];
   int digitsStart = -1;
   boolean visible = false;
   int pendingIcon = -1;
   ImageBank decoder;
   Sprite sprite;

   MessageView() {
      this.decoder = Util.getPlayerSpriteData();
      this.sprite = new Sprite(this.decoder, 0, 0);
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
      this.pendingIcon = -1;
   }

   public final void loadText(int id) {
      this.visible = true;
      // The buffer is made anew for each load with room for 150 chars, more than the 64 set at
      // construction.
      this.text = new char[150];
      this.length = Game.texts.readText(id, this.text, 0);
      mode = 0;
      this.counterText = null;
      this.digitsStart = -1;
   }

   public final void loadIcon(int id) {
      this.visible = true;
      this.text = Game.names.nameOf(id);
      mode = 1;
      this.counterText = String.valueOf(Game.scheduler.levelOf(id)).toCharArray();
      // The level digits are drawn starting at position 42.
      this.digitsStart = 42;
   }
}
