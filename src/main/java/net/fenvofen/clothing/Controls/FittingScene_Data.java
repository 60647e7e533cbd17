/*
 * A plain field holder for one fitting scene: two image paths, the image size, and the person's
 * size and offset.
 */
package net.fenvofen.clothing.Controls;

//一个场景的数据，像素都是对大图 BigPath 而言
public class FittingScene_Data {
    public int ClothesSceneID;
    public String BigPath;
    public String SmallPath;
    public int ImageWidth;
    public int ImageHeight;
    public int PersonHeight;
    public int PersonWidth;
    public int PersonX;
    public int PersonY;
}
