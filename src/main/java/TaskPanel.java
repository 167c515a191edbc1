/*
 * Shows accepted tasks of one type, picked with two tabs on the left, in a scroll list with the
 * selected task's description in a text box below. Two focus modes steer the keys: in mode 0
 * UP/DOWN switches the type and rebuilds the list, and in mode 1 UP/DOWN moves through the list
 * and refreshes the description. The constructor derives every rectangle from the screen size, the
 * "taskPanBgH" height and the tab image size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TaskPanel extends Panel {
  /**
   * 0 while the tabs have focus, 1 while the list has focus.
   */
  private byte focusMode;
  /**
   * Compared against each task's type. Only tabs 0 and 1 are drawn.
   */
  private byte selectedType;
  private ScrollList taskList;
  private TextBox detailBox;
  private Image showIcon;
  private Image hiddenIcon;
  private Image finishIcon;
  private int listPanelX;
  private int panelY;
  private int listPanelW;
  private int panelH;
  private int tabGap;
  private int margin;
  private int tabY;
  private int tabW;
  private int tabH;
  private int detailX;
  private int detailY;
  private int detailW;
  private int detailH;
  
  public TaskPanel() {
    super();
    final String config = ItemData.uiPosition("task");
    this.showIcon = GfxUtil.loadImage(null, "/sys/tasktypeshow.png", 2, true);
    this.hiddenIcon = GfxUtil.loadImage(null, "/sys/tasktypehidden.png", 2, true);
    this.finishIcon = GfxUtil.loadImage(null, "/sys/iconfinish.png", 2, true);
    this.panelY = 11;
    this.panelH = MathUtil.getInt(config, "taskPanBgH");
    this.tabGap = 7;
    this.margin = 5;
    this.tabY = this.panelY + 1;
    // The tab image holds two frames side by side, so one frame is half its width. That half width
    // plus 2 gives the tab width.
    this.tabW = this.showIcon.getWidth() / 2 + 2;
    // Panel height minus two gaps and 2, split into three rows. For example, panelH 200 gives (200
    // - 14 - 2) / 3 = 61.
    this.tabH = (this.panelH - (this.tabGap << 1) - 2) / 3;
    this.listPanelX = this.margin + this.tabW + 6;
    this.listPanelW = GameCanvas.instance.screenWidth - this.listPanelX - this.margin;
    final int listX = this.listPanelX + 12;
    final int listY = this.panelY + 15;
    final int listW = this.listPanelW - 24;
    final int listH = this.panelH - 30;
    this.detailX = this.margin;
    this.detailY = this.panelY + this.panelH + 5;
    this.detailW = GameCanvas.instance.screenWidth - (this.detailX << 1);
    // The detail box fills the screen below the panel, less the panel gap and 5 pixels.
    this.detailH = GameCanvas.instance.screenHeight - this.detailY - this.getPanelGap() - 5;
    (this.taskList = new ScrollList((byte) 1, listX, listY, listW, listH, 5, MathUtil.lineHeight + 10, Graphics.HCENTER | Graphics.TOP)).setFocused(false);
    this.refreshList();
    this.detailBox = new TextBox((byte) 2, this.detailX, this.detailY, this.detailW, this.detailH, 5);
  }
  
  public final void paint(final Graphics graphics) {
    this.drawSplitPanel(graphics, this.listPanelX, this.panelY, this.listPanelW, this.panelH, this.panelY + 5, this.panelH - 15);
    this.taskList.drawList(graphics);
    graphics.setColor(3491679);
    graphics.fillRect(this.detailX, this.detailY, this.detailW, this.detailH);
    this.detailBox.paint(graphics);
    this.paintTitle(graphics);
    this.paintPanels(graphics, (byte)4);
    for (byte tab = 0; tab < 2; ++tab) {
      // Tab n starts at tabY + (tabH + tabGap) * n. With tabH 61 and gap 7, tab 1 starts 68 below
      // tab 0.
      this.drawBox(graphics, this.margin, this.tabY + (this.tabH + this.tabGap) * tab, this.tabW, this.tabH, tab == this.selectedType);
      // Frame index tab is drawn from the show image when the tab is selected and from the hidden
      // image otherwise.
      MathUtil.drawImageFrame(graphics, this.pickImage(this.showIcon, this.hiddenIcon, tab == this.selectedType), this.showIcon.getWidth() / 2, this.showIcon.getHeight(), tab, this.margin + this.tabW / 2, this.tabY + this.tabH / 2 + (this.tabH + this.tabGap) * tab, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  public final void handleKey(final int key) {
    if (this.focusMode == 0) {
      if (key == Canvas.UP || key == Canvas.DOWN) {
        // The list is rebuilt at once so it matches the new type.
        this.selectedType = (byte)GfxUtil.advanceFrame(this.selectedType, 0, 1, key, false);
        this.refreshList();
        return;
      }
      if (key == Canvas.FIRE || key == KeyMap.softLeftCode) {
        // The list takes focus only if it has entries; otherwise a message is shown and the mode
        // stays 0.
        if (this.taskList.getCount() > 0) {
          this.taskList.setFocused(true);
          this.focusMode = 1;
          this.updateDetail();
          return;
        }
        MessageBox.showLoading("Tidak ada tugas saat ini!");
        return;
      }
      else if (key == KeyMap.softRightCode) {
        this.setScreen((byte)5);
        return;
      }
    }
    else if (this.focusMode == 1) {
      if (key == Canvas.UP || key == Canvas.DOWN) {
        // The description follows the new selection.
        this.taskList.handleKey(key, false);
        this.updateDetail();
        return;
      }
      if (key == KeyMap.softRightCode) {
        this.taskList.setFocused(false);
        this.focusMode = 0;
        // With focusMode back at 0, updateDetail only clears the box.
        this.updateDetail();
      }
    }
  }
  
  private void refreshList() {
    this.taskList.clear();
    if (SaveManager.doTasks != null) {
      // doTasks is walked from the end, so the most recently accepted tasks come first. Each entry
      // stores the task id as its value, and finished tasks get the finish icon.
      for (byte i = (byte)(SaveManager.doTasks.length - 1); i >= 0; --i) {
        if (SaveManager.doTasks[i].type == this.selectedType) {
          this.taskList.addText(0, SaveManager.doTasks[i].id, 0, SaveManager.doTasks[i].name, null, (SaveManager.taskStates[SaveManager.doTasks[i].index] == 4) ? this.finishIcon : null);
        }
      }
    }
  }
  
  private void updateDetail() {
    this.detailBox.clear();
    if (this.focusMode == 1 && this.taskList.getCount() > 0) {
      // The list value is the task id, which is mapped back to its entry in doTasks.
      final short indexOfTask = TaskManager.indexOfTask(SaveManager.doTasks, this.taskList.getCurrentValue());
      this.detailBox.setText(SaveManager.doTasks[indexOfTask].description, "|", Graphics.LEFT | Graphics.TOP, 11194597, 2373186);
    }
  }
}
