/*
 * Serves as the MIDlet that owns the game canvas, starts its loop thread once, and gives it
 * loading, saving and music services. Resource loaders read fixed-size blobs from the JAR or over
 * HTTP, and read packed image tables into the static imageData, imageIndex and imageCount, which
 * hold one table at a time. For a table, readImageTable parses the header, the caller reads the
 * body, extractImage or loadMap copy out of it, and releaseImageData drops it. Settings and game
 * state are two records of the "sot" store, written by saveGame and read back by loadGame, while
 * readRecord splits ids across "data0" and "data1". Music is set up on a worker thread that shares
 * the player field with stopMusic under the MIDlet's own lock.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Registers itself with each player it creates, so playerUpdate receives that player's events.
 */
public class spook extends MIDlet implements PlayerListener {

    /**
     * Set once in the constructor; loadGame, loadMap, saveGame and quit all read from or write to
     * it.
     */
    public GameCanvas gameCanvas = null;
    /**
     * Handed to setLoopCount by the music thread when that thread runs, not when playMusic is
     * called.
     */
    public int loopCount;
    /**
     * Ten names, at positions 0 to 9.
     */
    public String[] characterNames;
    /**
     * Set by the first startApp call.
     */
    public boolean started = false;
    /**
     * True from the constructor until loadGame(0) replaces it with the stored flag. It is written
     * back as record 1 of "sot", and it decides whether a newly built player is started or left
     * stopped.
     */
    public boolean soundEnabled;
    /**
     * Five entries, at positions 0 to 4.
     */
    public String[] objectiveNames;
    /**
     * Four entries, at positions 0 to 3.
     */
    public String[] levelUpMessages;
    /**
     * Each entry is a pair of strings, a numeric code first and the text second, kept in table
     * order.
     */
    public String[][] dialogue = {
        {"0", "\u6b23\u96e8\uff01"},
        {"1", "\u4f60\u7ec8\u4e8e\u56de\u6765\u4e86\uff0c\u5e7b\u9b54\u6b63\u5728\u653b\u6253\u6211\u4eec\u7684\u6751\u5b50\uff01"},
        {"0", "\u53ef\u6076\u3002\u6211\u4eec\u4e8c\u4e2a\u4e00\u8d77\u6765\u4fdd\u536b\u6751\u5b50\u5427\uff01"},
        {"1", "\u597d\uff01"}, {"1", "\u7ec8\u4e8e\u6d88\u706d\u5e7b\u9b54\u4e86\u3002"},
        {"0", "\u5e7b\u9b54\u4e3a\u4ec0\u4e48\u8981\u653b\u51fb\u6211\u4eec\u6751\u5b50\uff1f"},
        {"1", "\u5e7b\u9b54\u738b\u90aa\u6076\u7684\u722a\u7259\u51c6\u5907\u4f38\u5411\u4e16\u754c\uff0c\u800c\u6211\u4eec\u6751\u5c31\u662f\u8fde\u63a5\u4e2d\u539f\u7684\u5fc5\u7ecf\u4e4b\u8def\u3002"},
        {"0", "\u8fd9\u4e48\u8bf4\uff0c\u6211\u4eec\u7684\u6751\u5b50\u5f88\u53ef\u80fd\u518d\u6b21\u53d7\u5230\u653b\u51fb\uff1f"},
        {"1", "\u662f\u7684\u3002\u800c\u4e14\u653b\u51fb\u5c06\u66f4\u52a0\u731b\u70c8\u3002"},
        {"0", "\u90a3\u600e\u4e48\u529e\uff1f"},
        {"1", "\u81ea\u53e4\u6709\u4e2a\u4f20\u8bf4\uff0c\u5e7b\u9b54\u738b\u66fe\u7ecf\u4e5f\u653b\u51fb\u8fc7\u4e2d\u539f\uff0c\u88ab\u62e5\u6709\u56db\u5927\u795e\u517d\u6cd5\u529b\u7684\u52c7\u58eb\u7ed9\u51fb\u9000\u4e86\u3002"},
        {"0", "\u56db\u5927\u795e\u517d\uff1f"},
        {"1", "\u5bf9\uff0c\u56db\u5927\u795e\u517d\uff01\u5206\u522b\u662f\u9752\u9f99\u3001\u767d\u864e\u3001\u6731\u96c0\u548c\u7384\u6b66\u3002"},
        {"0", "\u6211\u4eec\u5e94\u8be5\u5982\u4f55\u53bb\u5bfb\u627e\u8fd9\u4e9b\u52c7\u58eb\u5462\uff1f"},
        {"1", "\u4f20\u8bf4\u4e2d\uff0c\u8fd9\u56db\u4e2a\u795e\u517d\u5206\u522b\u5728\u4e16\u754c\u7684\u4e1c\u5357\u897f\u5317\u56db\u4e2a\u65b9\u5411\u3002\u6211\u4eec\u5148\u53bb\u627e\u6731\u96c0\u5427\uff0c\u79bb\u6211\u4eec\u8fd9\u91cc\u6700\u8fd1\u3002"},
        {"0", "\u597d\uff0c\u6211\u4eec\u51fa\u53d1\u5427\u3002"},
        {"4", "\u55ef\uff1f\u4e8c\u4e2a\u4eba\u7c7b\uff1f"},
        {"4", "\u597d\u50cf\u5f88\u597d\u5403\u7684\u6837\u5b50\uff01"},
        {"4", "\u5bf9\u5bf9\uff0c\u6211\u597d\u4e45\u6ca1\u5403\u8fc7\u4eba\u8089\u4e86\u3002"},
        {"0", "\u78b0\u5230\u4e86\u6211\u4eec\u7b97\u4f60\u4eec\u5012\u9709\uff0c\u6211\u8981\u4e3a\u6b7b\u53bb\u7684\u6751\u6c11\u62a5\u4ec7\uff01"},
        {"4", "\u597d\u5927\u7684\u53e3\u6c14\uff01\u4e5f\u4e0d\u770b\u770b\u8fd9\u91cc\u7ad9\u7740\u7684\u662f\u8c01\uff1f\u6211\u4eec\u53ef\u662f\u5927\u540d\u9f0e\u9f0e\u7684\u5c38\u4eba\u5440\uff01"},
        {"0", "\u6740\u7684\u5c31\u662f\u4f60\u4eec\uff01"},
        {"4", "\u4f60\u4eec\uff0c\u4f60\u4eec\u5230\u5e95\u662f\u4ec0\u4e48\u4eba\uff1f"},
        {"0", "\u6211\u4eec\u662f\u5e7b\u9b54\u7684\u514b\u661f\uff01"},
        {"4", "\u4f60\u4eec\u518d\u600e\u4e48\u5389\u5bb3\u4e5f\u6ca1\u7528\uff0c\u6211\u4eec\u7684\u5e7b\u9b54\u738b\u662f\u6700\u5f3a\u7684\uff01"},
        {"1", "\u60c5\u51b5\u6bd4\u6211\u60f3\u8c61\u7684\u4e25\u91cd\uff0c\u73b0\u5728\u5230\u5904\u90fd\u662f\u5e7b\u9b54\u3002"},
        {"0", "\u6211\u4eec\u5feb\u8d76\u8def\u5427\uff01"}, {"0", "\u59d1\u5a18\uff0c\u597d\u6837\u7684\uff01"},
        {"2", "\u4f60\u4eec\u662f\u8c01\uff1f"},
        {"1", "\u4f60\u597d\uff0c\u4ed6\u53eb\u4f73\u4e7e\uff0c\u6211\u53eb\u6b23\u96e8\u3002"},
        {"2", "\u6211\u53eb\u68a6\u6eaa\uff0c\u7ec8\u4e8e\u770b\u5230\u4eba\u4e86\uff0c\u4f60\u4eec\u80fd\u5e2e\u6211\u4e48\uff1f"},
        {"0", "\u975e\u5e38\u4e50\u610f\uff01"},
        {"2", "\u5e7b\u9b54\u62a2\u8d70\u4e86\u6211\u7684\u4e00\u9897\u73e0\u5b50\uff0c\u4f60\u4eec\u53ef\u4ee5\u5e2e\u6211\u4e00\u8d77\u593a\u56de\u6765\u4e48\uff1f"},
        {"0", "\u73e0\u5b50\uff1f"}, {"2", "\u5bf9\uff0c\u5c31\u5728\u5deb\u5e08\u8eab\u4e0a\u3002"},
        {"0", "\u597d\uff0c\u8fd9\u4e2a\u5fd9\u6211\u4eec\u5e2e\u5b9a\u4e86\u3002"},
        {"12", "\u83b7\u5f97\u6731\u96c0\u73e0"}, {"1", "\u6731\u96c0\u73e0\uff0c\u662f\u6731\u96c0\u73e0\u3002"},
        {"2", "\u5e72\u561b\uff1f\u4f60\u5728\u6253\u6731\u96c0\u73e0\u7684\u4e3b\u610f\uff1f"},
        {"1", "\u8fd9\u4e2a\u73e0\u5b50\u662f\u4f60\u7684\uff1f"}, {"2", "\u662f\u554a\uff01"},
        {"1", "\u90a3\u4e48\u4f60\u5c31\u62e5\u6709\u795e\u517d\u6731\u96c0\u7684\u6cd5\u529b\uff1f"},
        {"2", "\u5bf9\u554a\uff0c\u600e\u4e48\u4e86\uff1f"},
        {"1", "\u4f60\u5c31\u662f\u6211\u4eec\u8981\u627e\u7684\u90a3\u4e2a\u4eba\uff01\u6211\u4eec\u5728\u627e\u5bfb\u62e5\u6709\u56db\u5927\u795e\u517d\u6cd5\u529b\u7684\u52c7\u58eb\uff0c\u800c\u4f60\u5c31\u662f\u5176\u4e2d\u4e00\u4e2a\u3002"},
        {"2", "\u627e\u6211\uff1f"},
        {"1", "\u73b0\u5728\u5e7b\u9b54\u738b\u5df2\u7ecf\u89c9\u9192\u4e86\uff0c\u4ed6\u5df2\u7ecf\u5411\u4eba\u7c7b\u53d1\u8d77\u4e86\u8fdb\u653b\u3002"},
        {"0", "\u6240\u4ee5\u6211\u4eec\u9700\u8981\u4f60\u7684\u5e2e\u52a9\u3002"}, {"2", "\u6211\uff1f"},
        {"1", "\u662f\u7684\u3002"}, {"2", "\u597d\u5427\u3002"}, {"1", "\u592a\u597d\u4e86\u3002"},
        {"0", "\u6211\u4eec\u5f97\u8d76\u5feb\u52a8\u8eab\u3002"}, {"2", "\u8d70\u5427\uff01"},
        {"3", "\u4f60\u4eec\u60f3\u5e72\u561b\uff1f"}, {"4", "\u5e72\u561b\uff1f\u54c8\u54c8\u3002\u3002\u3002"},
        {"4", "\u6211\u4eec\u5144\u5f1f\u4fe9\u997f\u4e86\uff0c\u6211\u60f3\u4f60\u53ef\u4ee5\u5e2e\u6211\u4eec\uff01"},
        {"3", "\u6211\u8fd9\u91cc\u6709\u5305\u5b50\uff0c\u4f60\u4eec\u62ff\u53bb\u5427\u3002"},
        {"4", "\u5305\u5b50\uff1f\u6211\u4eec\u4e0d\u8981\u5305\u5b50\uff01"},
        {"3", "\u90a3\u4f60\u4eec\u60f3\u8981\u3002\u3002\u3002"},
        {"4", "\u597d\u4eba\u505a\u5230\u5e95\u5427\uff0c\u4f60\u5c31\u8ba9\u6211\u4eec\u5403\u4e86\u5427\u3002"},
        {"2", "\u4e0d\u8981\u6015\uff0c\u4ed6\u4eec\u5df2\u7ecf\u6b7b\u4e86\u3002"},
        {"3", "\u8c22\u8c22\u4f60\uff01"},
        {"2", "\u4e0d\u5ba2\u6c14\uff0c\u73b0\u5728\u5e7b\u9b54\u5f88\u591a\uff0c\u81ea\u5df1\u8981\u5c0f\u5fc3\u554a\uff01"},
        {"3", "\u6211\u4e00\u5b9a\u4f1a\u8bb0\u5f97\u59d1\u5a18\u7684\u5927\u6069\u5927\u5fb7\u3002\u8bf7\u95ee\u59d1\u5a18\u82b3\u540d\uff1f"},
        {"2", "\u6211\u53eb\u68a6\u6eaa\u3002"},
        {"3", "\u597d\u3002\u544a\u8f9e\uff01\u59d1\u5a18\u4fdd\u91cd\u3002\u6211\u53eb\u5146\u4f1f"},
        {"2", "\u4fdd\u91cd\uff01"}, {"1", "\u7b49\u7b49\uff0c\u7b49\u7b49\u3002\u3002\u3002"},
        {"2", "\u600e\u4e48\u4e86\uff1f"},
        {"1", "\u6211\u89c9\u5f97\u4ed6\u6709\u70b9\u7279\u522b\uff0c\u6211\u4e5f\u8bf4\u4e0d\u6e05\u695a\u3002"},
        {"0", "\u90a3\u6211\u53bb\u628a\u4ed6\u8ffd\u56de\u6765\u3002"},
        {"1", "\u4e0d\u7528\u4e86\uff0c\u8d76\u8def\u8981\u7d27\u3002"},
        {"5", "\u633a\u5389\u5bb3\u7684\u561b\uff01\u5c45\u7136\u6740\u4e86\u6211\u7684\u4e8c\u4e2a\u90e8\u4e0b\u3002"},
        {"1", "\u4e0d\u597d\uff0c\u51fa\u73b0\u654c\u4eba\u4e86\u3002"},
        {"0", "\u6015\u4ec0\u4e48\uff0c\u6765\u4e00\u4e2a\u6740\u4e00\u4e2a\uff0c\u6765\u4e8c\u4e2a\u6740\u4e00\u53cc\u3002"},
        {"4", "\u65e9\u6599\u5230\u4f60\u4eec\u4f1a\u6765\u9752\u9f99\u9635\u3002"},
        {"2", "\u9752\u9f99\u9635\uff1f\u8fd9\u91cc\u5c31\u662f\u9752\u9f99\u9635\uff1f"}, {"1", "\u5bf9\u3002"},
        {"4", "\u4f60\u4eec\u4f11\u60f3\u5f97\u5230\u9752\u9f99\u73e0\uff01\u6709\u6211\u4eec\u7684\u6cb3\u7ae5\u5728\uff01"},
        {"4", "\u4eca\u5929\u5c31\u662f\u4f60\u4eec\u7684\u6b7b\u671f\u4e86\u3002"},
        {"7", "\u6ca1\u60f3\u5230\uff0c\u8fd8\u771f\u6709\u4e8c\u628a\u5237\u5b50\u554a\uff01"},
        {"0", "\u4f60\u78b0\u5230\u6211\u4eec\u7684\u90a3\u4e00\u523b\uff0c\u5df2\u7ecf\u6ce8\u5b9a\u4e86\u4f60\u7684\u6b7b\u4ea1\u3002"},
        {"12", "\u83b7\u5f97\u9752\u9f99\u73e0"}, {"2", "\u770b\uff0c\u5feb\u770b\uff0c\u9752\u9f99\u73e0\u3002"},
        {"0", "\u597d\u50cf\u662f\u9752\u9f99\u73e0\u9009\u62e9\u4e86\u4f60\u3002"},
        {"1", "\u9752\u9f99\u73e0\u3002\u3002\u3002"},
        {"0", "\u6ca1\u60f3\u5230\uff0c\u4f60\u5c45\u7136\u662f\u6211\u4eec\u8981\u627e\u7684\u7b2c\u4e8c\u4e2a\u4eba\u3002"},
        {"2", "\u54c8\u54c8\uff0c\u771f\u662f\u8e0f\u7834\u94c1\u978b\u65e0\u89c5\u5904\uff0c\u5f97\u6765\u5168\u4e0d\u8d39\u5de5\u592b\u3002"},
        {"1", "\u592a\u597d\u4e86\uff0c\u6211\u62e5\u6709\u9752\u9f99\u7684\u6cd5\u529b\u5566\uff01"},
        {"1", "\u7ec8\u4e8e\u5230\u7384\u6b66\u9635\u4e86"},
        {"2", "\u54a6\uff0c\u90a3\u4e0d\u662f\u6211\u4eec\u4e0a\u6b21\u6551\u8fc7\u7684\u90a3\u4e2a\u4eba\uff1f"},
        {"1", "\u662f\u554a\uff0c\u4ed6\u600e\u4e48\u5728\u8fd9\uff1f"},
        {"0", "\u4f60\u597d\uff0c\u4f60\u600e\u4e48\u5728\u8fd9\u91cc\u554a\uff1f"},
        {"3", "\u8c22\u8c22\u4f60\u7684\u6551\u547d\u4e4b\u6069\uff0c\u6211\u4eec\u4e00\u8d77\u628a\u4ed6\u4eec\u6d88\u706d\u5148\uff01"},
        {"2", "\u54c7\uff0c\u4f60\u597d\u52c7\u6562\uff0c\u5146\u4f1f\u3002"},
        {"3", "\u662f\u4e48\uff1f\u8fd9\u8981\u8c22\u8c22\u4f60\u4e86\u3002"}, {"2", "\u8c22\u6211\uff1f"},
        {"3", "\u6211\u81ea\u5e7c\u80c6\u5c0f\u6015\u4e8b\uff0c\u4ec0\u4e48\u4e8b\u90fd\u4e0d\u6562\u53cd\u6297\uff0c\u4e0a\u6b21\u770b\u5230\u4f60\u4e00\u4e2a\u5973\u5b69\u5b50\u90a3\u4e48\u52c7\u6562\u3002\u6211\u4e3a\u81ea\u5df1\u611f\u5230\u7f9e\u6127\u3002"},
        {"2", "\u5475\u5475\uff0c\u6211\u8fd9\u4e48\u52c7\u6562\uff1f"},
        {"3", "\u662f\u7684\uff0c\u6211\u8981\u53d8\u5f97\u52c7\u6562\uff0c\u6211\u8981\u548c\u5927\u5bb6\u4e00\u8d77\u7c89\u788e\u5e7b\u9b54\u738b\u7684\u91ce\u5fc3\u3002"},
        {"2", "\u597d\u6837\u7684\uff0c\u8fd9\u6837\u624d\u662f\u7537\u5b50\u6c49\uff01"},
        {"3", "\u55ef\uff0c\u8fd9\u628a\u708e\u96c0\u67aa\u9001\u7ed9\u4f60\uff0c\u7b97\u662f\u62a5\u7b54\u4f60\u7684\u6551\u547d\u4e4b\u6069\uff01"},
        {"2", "\u8fd9\u628a\u67aa\u771f\u597d\u770b\u3002\u8c22\u8c22\uff01"},
        {"12", "\u83b7\u5f97\u7384\u6b66\u73e0"}, {"1", "\u5feb\u770b\uff0c\u7384\u6b66\u73e0\u3002"},
        {"2", "\u5146\u4f1f\uff0c\u539f\u6765\u4f60\u662f\u62e5\u6709\u7384\u6b66\u6cd5\u529b\u7684\u52c7\u58eb\uff0c\u592a\u597d\u4e86\uff01"},
        {"0", "\u6211\u4eec\u53c8\u591a\u4e86\u4e00\u4f4d\u52c7\u58eb\u4e86\u3002"},
        {"1", "\u7384\u6b66\u73e0\uff01\u73b0\u5728\u6211\u4eec\u53ea\u7f3a\u5c11\u767d\u864e\u73e0\u4e86\uff01"},
        {"3", "\u8c22\u8c22\u5927\u5bb6\u3002"}, {"1", "\u7ec8\u4e8e\u5230\u4e86\u767d\u864e\u9635\uff01"},
        {"3", "\u4f73\u4e7e\uff0c\u5feb\u770b\u90a3\u4e2a\u4eba\uff01"},
        {"0", "\u4f73\u5764\uff0c\u5f1f\u5f1f\uff1f"}, {"0", "\u3002\u3002\u3002\u3002\u3002\u3002"},
        {"0", "\u5f1f\uff0c\u662f\u6211\u554a\uff0c\u6211\u662f\u4f73\u4e7e\uff01"},
        {"0", "\u3002\u3002\u3002\u3002\u3002\u3002"}, {"0", "\u4f60\u4e0d\u8ba4\u8bc6\u6211\u5566\uff1f"},
        {"1", "\u6162\u70b9\uff0c\u4f60\u5f1f\u5f1f\u6709\u70b9\u4e0d\u5bf9\u52b2\uff01"},
        {"4", "\u54c8\u54c8\uff0c\u4eca\u5929\u6765\u770b\u770b\u4f60\u4eec\u5144\u5f1f\u4e92\u6b8b\u5427\uff01\u6740\u4e86\u4ed6\u4eec\uff01"},
        {"0", "\u662f\uff01"}, {"0", "\u5f1f\u5f1f\u3002\u3002\u3002"},
        {"0", "\u522b\u54ed\uff0c\u4f60\u505a\u5f97\u5bf9\uff01"},
        {"0", "\u5f1f\uff0c\u4f60\u5230\u5e95\u600e\u4e48\u4e86\uff1f"},
        {"0", "\u6211\u88ab\u4ed6\u4eec\u63a7\u5236\u4e86\uff0c\u6211\u8fd8\u6740\u4e86\u6751\u5b50\u91cc\u7684\u4eba\u3002"},
        {"0", "\u4ec0\u4e48\uff1f"},
        {"0", "\u6211\u77e5\u9053\u90a3\u4e9b\u662f\u6751\u5b50\u91cc\u7684\u4eba\uff0c\u6211\u4e0d\u60f3\u6740\u4ed6\u4eec\u7684\u3002\u53ef\u662f\u6211\u7684\u8eab\u4f53\u7adf\u4e0d\u542c\u6211\u7684\u4f7f\u5524\uff1f"},
        {"0", "\u5230\u5e95\u600e\u4e48\u4e86\uff1f"},
        {"0", "\u51e0\u5e74\u524d\uff0c\u6211\u88ab\u5e7b\u9b54\u738b\u6293\u4e86\u53bb\u3002\u7136\u540e\u4ed6\u7ed9\u6211\u5403\u4e86\u4e00\u79cd\u836f\uff0c\u8fd9\u79cd\u836f\u4f7f\u5e7b\u9b54\u738b\u63a7\u5236\u4e86\u6211\u7684\u8eab\u4f53\u3002"},
        {"0", "\u53ef\u6076\u3002"},
        {"0", "\u6211\u4e0d\u80fd\u968f\u5fc3\u6240\u6b32\u7684\u8bf4\u8bdd\uff0c\u4e0d\u80fd\u505a\u81ea\u5df1\u60f3\u505a\u7684\u4e8b\uff0c\u4e0d\u8fc7\u73b0\u5728\u53ef\u4ee5\u4e86\u3002"},
        {"0", "\u5f1f\uff0c\u90fd\u662f\u6211\u4e0d\u597d\u3002"},
        {"0", "\u522b\uff0c\u522b\u8fd9\u4e48\u8bf4\uff0c\u6211\u8981\u8c22\u8c22\u4f60\u3002\u6211\u7684\u597d\u54e5\u54e5\uff0c\u662f\u4f60\u4f7f\u6211\u80fd\u591f\u4e0d\u53d7\u63a7\u5236\u3002"},
        {"0", "\u53ef\u662f\u3002\u3002\u3002"},
        {"0", "\u4f60\u4f7f\u6211\u89e3\u8131\uff0c\u6211\u4e0d\u8981\u518d\u5f53\u5e7b\u9b54\u738b\u7684\u5080\u5121\uff01\u8fd9\u662f\u767d\u864e\u73e0\u548c\u8fc5\u96f7\u65a7\uff0c\u90fd\u7ed9\u4f60\uff01"},
        {"0", "\u767d\u864e\u73e0\uff1f"},
        {"1", "\u539f\u6765\u4f73\u4e7e\u5c31\u662f\u767d\u864e\u52c7\u58eb\u3002"},
        {"12", "\u5f97\u5230\u7ea2\u5b9d\u77f3\u4e8c\u9897"}, {"12", "\u5f97\u5230\u7bee\u5b9d\u77f3\u4e8c\u9897"},
        {"0", "\u6211\u7684\u597d\u5f1f\u5f1f\u3002\u5f1f\u3002\u3002\u3002\u5f1f\u3002\u3002\u3002"},
        {"0", "\u3002\u3002\u3002\u3002\u3002\u3002"}, {"0", "\u4f73\u5764\u3002\u3002\u3002"},
        {"2", "\u53ef\u6076\uff01\uff01\uff01\uff01\uff01\u5e7b\u9b54\u738b\uff0c\u6211\u8981\u6740\u4e86\u4f60\uff01"},
        {"3", "\u62fc\u4e0a\u6027\u547d\uff0c\u6211\u4e5f\u8981\u6740\u4e86\u5e7b\u9b54\u738b\u3002"},
        {"4", "\u4f60\u4eec\u7684\u540c\u7c7b\u5df2\u7ecf\u706d\u4ea1\u4e86\uff0c\u54c8\u54c8\u3002"},
        {"4", "\u5144\u5f1f\uff0c\u6c14\u6c1b\u4e0d\u5bf9\u3002\u4f60\u770b\u4ed6\u4eec\u7684\u773c\u795e\uff01"},
        {"4", "\u597d\u6050\u6016\uff01"}, {"0", "\u5e7b\u9b54\u738b\u5c31\u5728\u524d\u9762\u3002\u8d70"},
        {"9", "\u6211\u7684\u670b\u53cb\uff0c\u6b22\u8fce\u6765\u5230\u8fd9\u91cc\uff01"},
        {"0", "\u4f60\u8fd9\u6df7\u86cb\uff01"}, {"9", "\u6211\u8981\u51c0\u5316\u8fd9\u4e2a\u4e16\u754c\u3002"},
        {"0", "\u5478\uff01"},
        {"9", "\u4eba\u7c7b\u4e16\u754c\u592a\u80ae\u810f\uff0c\u68ee\u6797\u88ab\u4e71\u780d\u4e71\u4f10\uff0c\u6cb3\u6d41\u88ab\u8086\u65e0\u5fcc\u5f85\u5730\u6c61\u67d3\uff0c\u8fd8\u4e0d\u65ad\u7684\u4e3a\u4e86\u79c1\u5229\u53d1\u751f\u5404\u79cd\u6218\u4e89\u3002\u4eba\u7c7b\u628a\u4e16\u754c\u641e\u5f97\u9e21\u72ac\u4e0d\u5b81\u3002\u6240\u4ee5\u6211\u8981\u51c0\u5316\u4e00\u4e0b\u8fd9\u4e2a\u4e16\u754c\uff0c\u8ba9\u5b83\u53d8\u5f97\u548c\u539f\u6765\u7684\u65f6\u5019\u4e00\u6837\u3002"},
        {"2", "\u53ef\u662f\u4eba\u7c7b\u8ba9\u4e16\u754c\u8fdb\u6b65\uff0c\u8ba9\u4e16\u754c\u6587\u660e\u3002\u3002\u3002"},
        {"9", "\u6587\u660e\uff1f\u96be\u9053\u4f60\u6ca1\u6709\u542c\u5230\u4e16\u754c\u7684\u6028\u8a00\u4e48\uff1f"},
        {"2", "\u5bf9\uff01\u4e16\u754c\u7684\u6028\u8a00\uff1f\u5c31\u56e0\u4e3a\u4f60\u90a3\u65e0\u4f11\u6b62\u7684\u91ce\u5fc3\uff0c\u4f60\u6b8b\u5bb3\u4e86\u591a\u5c11\u4eba\uff0c\u6740\u6b7b\u4e86\u591a\u5c11\u751f\u7075\u3002\u4f60\u53ea\u662f\u6253\u7740\u201c\u51c0\u5316\u4e16\u754c\u201d\u7684\u5e4c\u5b50\u5728\u4e3a\u6240\u6b32\u4e3a\u7f62\u4e86\u3002"},
        {"1", "\u4e5f\u8bb8\uff0c\u4eba\u7c7b\u6709\u5f88\u591a\u4e0d\u597d\u7684\u7f3a\u70b9\u3001\u9519\u8bef\u3002\u4e0d\u8fc7\uff0c\u4eba\u7c7b\u4e5f\u6709\u5f88\u591a\u4f60\u6240\u6ca1\u6709\u7684\u4f18\u70b9\u3002\u6bd4\u5982\u8bf4\u4f19\u4f34\uff01"},
        {"9", "\u4f19\u4f34\uff1f\u591a\u4e48\u6ca1\u6709\u610f\u4e49\u7684\u4f18\u70b9\uff0c\u53ea\u8981\u4f60\u8db3\u591f\u7684\u5f3a\uff0c\u4f60\u751a\u81f3\u53ef\u4ee5\u547c\u98ce\u5524\u96e8\u3002"},
        {"1", "\u4f60\u9519\u4e86\uff0c\u56e0\u4e3a\u6709\u4e86\u4f19\u4f34\uff0c\u6211\u4eec\u8fd9\u91cc\u7684\u6bcf\u4e2a\u4eba\u90fd\u5f88\u5feb\u4e50\u3002\u90a3\u662f\u4e00\u79cd\u5f7c\u6b64\u7275\u6302\u3001\u5f7c\u6b64\u5173\u5fc3\u3001\u5f7c\u6b64\u76f8\u7231\u7684\u611f\u89c9\u3002\u6709\u4e86\u4f19\u4f34\uff0c\u6211\u4eec\u4f1a\u53d8\u5f97\u66f4\u5f3a\u3002"},
        {"9", "\u90a3\u53c8\u600e\u6837\uff1f\u4eca\u5929\u4f60\u4eec\u8fd8\u4e0d\u662f\u8981\u6b7b\u5728\u8fd9\u91cc\u3002"},
        {"3", "\u5728\u6ca1\u6709\u6d88\u706d\u4f60\u4e4b\u524d\uff0c\u6211\u4eec\u662f\u4e0d\u4f1a\u6b7b\u7684\uff01"},
        {"9", "\u611a\u6627\u7684\u4eba\u554a\uff01\u529b\u91cf\u624d\u80fd\u8bf4\u660e\u4e00\u5207\uff01"},
        {"9", "\u54c8\u54c8\u3002\u3002\u3002\u54c8\u54c8\u3002\u3002\u3002"}, {"0", "\uff1f"}, {"1", "\uff1f"},
        {"2", "\uff1f"}, {"3", "\u3002\u3002\u3002\u3002\u3002\u3002"},
        {"9", "\u4f34\uff1f\u4f19\u4f34\u5c31\u662f\u7528\u6765\u51fa\u5356\u7684\uff01\u5146\u4f1f\uff0c\u4f60\u8bf4\u5bf9\u4e48\uff1f"},
        {"0", "\u5146\u4f1f\uff1f"}, {"1", "\u600e\u4e48\u56de\u4e8b\uff1f"},
        {"2", "\u5146\u4f1f\uff0c\u4f60\u8bf4\u8bdd\u554a\uff01"},
        {"2", "\u5146\u4f1f\uff01\u5146\u4f1f\uff01\uff01\u4f60\u5feb\u8fc7\u6765\uff01"},
        {"9", "\u4f60\u4eec\u8fd8\u9ad8\u8c08\u4ec0\u4e48\u201c\u4f19\u4f34\u8bba\u201d\uff0c\u73b0\u5728\u4f60\u4eec\u7684\u597d\u4f19\u4f34\u51fa\u5356\u4e86\u4f60\u4eec\u3002"},
        {"2", "\u5146\u4f1f\uff0c\u4f60\u662f\u600e\u4e48\u4e86\uff1f"},
        {"3", "\u3002\u3002\u3002\u3002\u3002\u3002"},
        {"9", "\u6211\u7ed9\u4ed6\u5403\u4e86\u836f\u4e38\uff0c\u4ed6\u73b0\u5728\u53ea\u4f1a\u542c\u6211\u7684\u547d\u4ee4\u3002"},
        {"2", "\u5146\u4f1f\u3002\u3002\u3002"}, {"3", "\u3002\u3002\u3002\u3002\u3002\u3002"},
        {"0", "\u53ef\u6076\uff0c\u6211\u7684\u5f1f\u5f1f\u5c31\u662f\u88ab\u4f60\u8fd9\u4e2a\u6df7\u86cb\u5bb3\u6b7b\u7684\u3002"},
        {"1", "\u8fd9\u4e48\u8bf4\uff0c\u4ece\u6211\u4eec\u78b0\u5230\u5146\u4f1f\u7684\u7b2c\u4e00\u5929\u5f00\u59cb\uff0c\u4ed6\u5c31\u5df2\u7ecf\u662f\u4f60\u7684\u624b\u4e0b\u4e86\uff1f"},
        {"9", "\u54c8\u54c8\uff0c\u6ca1\u9519\u3002\u6ca1\u60f3\u5230\u5427\uff01"},
        {"2", "\u5146\u4f1f\u3002\u3002\u3002"},
        {"9", "\u5146\u4f1f\uff0c\u628a\u7384\u6b66\u73e0\u7ed9\u6211\uff01"},
        {"2", "\u5146\u4f1f\uff0c\u4e0d\u8981\u3002\u6211\u4eec\u662f\u6700\u597d\u6700\u597d\u7684\u4f19\u4f34\u3002\u4f60\u5343\u4e07\u4e0d\u8981\u628a\u73e0\u5b50\u7ed9\u4ed6\u3002"},
        {"3", "\u3002\u3002\u3002\u3002\u3002\u3002"},
        {"2", "\u6211\u4eec\u7b2c\u4e8c\u6b21\u76f8\u9022\u4ee5\u540e\uff0c\u4f60\u90a3\u4e48\u52c7\u6562\u548c\u6211\u4eec\u5e76\u80a9\u4f5c\u6218\u3002\u3002"},
        {"2", "\u8fd8\u4fe1\u8a93\u65e6\u65e6\u7684\u8bf4\uff0c\u8981\u548c\u5927\u5bb6\u4e00\u8d77\u7c89\u788e\u5e7b\u9b54\u738b\u7684\u91ce\u5fc3\u3002"},
        {"3", "\u3002\u3002\u3002\u3002\u3002\u3002"},
        {"2", "\u770b\u5230\u4f73\u4e7e\u7684\u5f1f\u5f1f\u6b7b\u4ea1\u7684\u90a3\u523b\uff0c\u4f60\u8fd8\u8bf4\uff0c\u62fc\u4e0a\u4e86\u6027\u547d\uff0c\u4e5f\u8981\u6740\u4e86\u5e7b\u9b54\u738b\u3002\u96be\u9053\u4f60\u628a\u8fd9\u4e9b\u90fd\u5fd8\u8bb0\u4e86\u4e48\uff1f"},
        {"3", "\u3002\u3002\u3002\u3002\u3002\u3002"},
        {"9", "\u6ca1\u7528\u7684\uff0c\u4ed6\u73b0\u5728\u53ea\u662f\u4e00\u5177\u884c\u5c38\u8d70\u517d\u800c\u5df2\u3002"},
        {"2", "\u5146\u4f1f\u3002\u3002\u3002\u6211\u3002\u3002\u3002\u559c\u6b22\u4f60\uff01"},
        {"3", "\uff01\uff01\uff01\uff01\uff01\uff01"},
        {"9", "\u5feb\uff0c\u5feb\u628a\u7384\u6b66\u73e0\u7ed9\u6211\uff01"},
        {"3", "\u3002\u3002\u3002\u3002\u3002\u3002"}, {"9", "\u5feb\uff0c\u4f60\u542c\u5230\u6ca1\u6709\uff01"},
        {"3", "\u8c22\u8c22\u4f60\uff0c\u68a6\u6eaa\uff01"},
        {"9", "\u55ef\uff1f\u600e\u4e48\u56de\u4e8b\uff1f\u6211\u6ca1\u6709\u8ba9\u4f60\u8bf4\u8bdd\u554a\uff01"},
        {"3", "\u5bf9\u4e0d\u8d77\uff0c\u5927\u5bb6\u3002\u6211\u4eec\u8fd8\u662f\u597d\u4f19\u4f34\u4e48\uff1f"},
        {"2", "\u662f\u7684\uff0c\u662f\u7684\uff01"}, {"0", "\u662f\u7684\u3002"},
        {"1", "\u4f60\u5feb\u56de\u6765\u5427\uff01"},
        {"3", "\u8c22\u8c22\u5927\u5bb6\uff0c\u6211\u4eec\u662f\u4f19\u4f34\uff01"},
        {"9", "\u53bb\u6b7b\u5427\u4f60\uff01"}, {"2", "\u5146\u4f1f\u3002\u3002\u3002"},
        {"0", "\u6211\u4eec\u662f\u597d\u4f19\u4f34\uff01"}, {"1", "\u4f60\u662f\u6700\u52c7\u6562\u7684\uff01"}
    };
    /**
     * The current player, or null. playMusic threads and stopMusic replace and close it while
     * holding the MIDlet's lock, but playerUpdate reads it without that lock.
     */
    public Player player;
    /**
     * Holds this MIDlet, so the same reference is added to and removed from each player.
     */
    public PlayerListener playerListener;
    /**
     * Static, so only one packed table is loaded at a time for the whole application. It holds the
     * body of the table whose header readImageTable parsed last, and it is null after
     * releaseImageData.
     */
    public static byte[] imageData = null;
    /**
     * One row per image: its start offset within imageData, then its byte length.
     */
    private static int[][] imageIndex = null;
    /**
     * Set by readImageTable and left unchanged by releaseImageData.
     */
    private static int imageCount;
    /**
     * Seven names, at positions 0 to 6.
     */
    public String[] itemNames;
    /**
     * Resource path of the most recent music request, read later by the music thread.
     */
    public String musicPath;

    public spook() {
        objectiveNames = (new String[]{
            "\u6D88\u706D\u5168\u90E8\u654C\u4EBA", "\u6253\u5012\u5DEB\u5E08", "\u6253\u5012\u6CB3\u7AE5", "\u6253\u5012\u4F73\u5764", "\u6253\u5012\u5E7B\u9B54\u738B"
        });
        characterNames = (new String[]{
            "\u4F73\u4E7E", "\u6B23\u96E8", "\u68A6\u6EAA", "\u5146\u4F1F", "\u5C38\u4EBA", "\u5DEB\u5E08", "\u96F7\u795E", "\u6CB3\u7AE5", "\u4F73\u5764", "\u9B54\u738B"
        });
        levelUpMessages = (new String[]{
            "\u7B49\u7EA7\u4E0A\u5347", "\u653B\u51FB\u529B\u4E0A\u5347", "\u9632\u5FA1\u529B\u4E0A\u5347", "\u667A\u6167\u63D0\u9AD8"
        });
        itemNames = (new String[]{
            "\u836F\u8349", "\u836F\u5242", "\u9B54\u6C34", "\u5723\u6C34", "\u7518\u9732", "\u7EA2\u5B9D\u77F3", "\u7BEE\u5B9D\u77F3"
        });
        // Sound starts on; loadGame(0) may turn it off from the saved setting.
        soundEnabled = true;
        musicPath = null;
        // The canvas is shown first; its run loop starts on a new thread in startApp.
        playerListener = this;
        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    /**
     * Nothing is released here. quit calls it before notifyDestroyed, and no player is closed on
     * this path.
     */
    protected void destroyApp(boolean flag)
        throws MIDletStateChangeException {
    }

    /**
     * Only forwards to downloadBytes, so it gives the same result and the same null on failure.
     */
    public byte[] fetchBytes(String name, int length) {
        return downloadBytes(name, length);
    }

    /**
     * Fetches one binary file by name over HTTP and returns exactly length bytes, or null on any
     * failure. The caller must know the size in advance, because the response's own length is not
     * consulted, and any bytes past length are left unread.
     */
    public byte[] downloadBytes(String name, int length) {
        byte data[];
        ContentConnection contentconnection = null;
        DataInputStream datainputstream = null;
        try {
            // The last argument asks for timeout exceptions. The name selects the file.
            contentconnection = (ContentConnection)Connector.open("http://downloads.example/j2megames/spook/moto_c650/" + name + ".bin", Connector.READ, true);
            datainputstream = contentconnection.openDataInputStream();
            data = new byte[length];
            // Exactly length bytes must arrive. A shorter response throws, and any failure returns
            // null.
            datainputstream.readFully(data);
            datainputstream.close();
            datainputstream = null;
            contentconnection.close();
        } catch (Exception exception) {
            data = null;
            exception.printStackTrace();
            // A failed read still closes what was opened.
            try {
                if (datainputstream != null) {
                    datainputstream.close();
                }
                if (contentconnection != null) {
                    contentconnection.close();
                }
            } catch (Exception exception1) { }
        }
        return data;
    }

    public byte[] readBinResource(String name) {
        int length = 0;
        // Each known name maps to the exact byte size of its resource, because readFully needs a
        // buffer of the full size up front. A name outside these eight leaves length at 0 and
        // gives an empty array.
        if (name.equals("role0")) {
            length = 5358;
        } else
        if (name.equals("role1")) {
            length = 4552;
        } else
        if (name.equals("role2")) {
            length = 4416;
        } else
        if (name.equals("role3")) {
            length = 4837;
        } else
        if (name.equals("enemy0")) {
            length = 4274;
        } else
        if (name.equals("enemy1")) {
            length = 3634;
        } else
        if (name.equals("enemy2")) {
            length = 1016;
        } else
        if (name.equals("enemy3")) {
            length = 4441;
        }
        byte data[] = null;
        DataInputStream datainputstream;
        try {
            // The file comes from /res/bin/ inside the JAR, with ".bin" appended to the name.
            datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/bin/" + name + ".bin"));
            // The array exists before the read starts. A read that fails, including one on a
            // missing resource, therefore returns this array with its unread tail left zero, not
            // null.
            data = new byte[length];
            datainputstream.readFully(data);
            datainputstream.close();
            datainputstream = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return data;
    }

    // Records 1 and 2 live in "data0", later ones in "data1".
    public byte[] readRecord(int id) {
        String storeName = "";
        // Worked ids: 1 and 2 read those records of "data0", 3 reads record 1 of "data1", and 4
        // reads record 2 of "data1". An id of 0 or below stays in "data0", fails there, and
        // returns null.
        if (id <= 2) {
            storeName = "data0";
        } else
        {
            storeName = "data1";
            id -= 2;
        }
        RecordStore recordstore = null;
        try {
            // Opened without creation, so a store that does not exist throws here, and the method
            // returns null with nothing to close.
            recordstore = RecordStore.openRecordStore(storeName, false);
            byte data[] = recordstore.getRecord(id);
            recordstore.closeRecordStore();
            recordstore = null;
            return data;
        } catch (Exception exception) {
            // A missing record still closes the store, so ensureRecordStore can delete it.
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception1) { }
            }
            return null;
        }
    }

    // Stored images lack the PNG signature and IHDR length/type, so that prefix is prepended here.
    public final Image extractImage(int index) {
        Image image = null;
        byte header[] = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82
        };
        try {
            // The table must be loaded and not yet released, and an index outside 0 to imageCount
            // - 1 returns null. After releaseImageData, imageCount keeps its old value, so this
            // test can still pass; the null imageIndex then throws, which also returns null.
            if (0 <= index && index < imageCount) {
                // For an image of 300 bytes at offset 1200, the buffer is 316 bytes: the 16 header
                // bytes, then imageData bytes 1200 to 1499.
                byte png[] = new byte[imageIndex[index][1] + 16];
                System.arraycopy(header, 0, png, 0, 16);
                System.arraycopy(imageData, imageIndex[index][0], png, 16, imageIndex[index][1]);
                image = Image.createImage(png, 0, png.length);
                png = null;
            }
        } catch (Exception exception) {
            return null;
        }
        return image;
    }

    /**
     * Loads an image from the JAR under /res/, so path is relative to that folder. A missing or
     * unreadable file gives null after the stack trace is printed.
     */
    public Image loadImage(String path) {
        try {
            Image image = Image.createImage("/res/" + path);
            return image;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the whole packed table from data, builds one image, then releases the static table,
     * so any table loaded earlier by another caller is gone afterwards. Taking several images from
     * one blob means parsing the blob once per image.
     */
    public Image loadImageFromBytes(byte data[], int index) {
        try {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            readImageTable(datainputstream);
            // This is read, not readFully. From a byte array it copies as many bytes as remain, up
            // to imageData's length, and does not throw on a short body.
            datainputstream.read(imageData);
            Image image = extractImage(index);
            bytearrayinputstream.close();
            bytearrayinputstream = null;
            datainputstream.close();
            datainputstream = null;
            releaseImageData();
            return image;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    // Header: total data length, image count, then the length of each image.
    public void readImageTable(DataInputStream datainputstream) {
        try {
            // Header layout: a 4-byte total length, then 2-byte values read with readChar, which
            // is unsigned, so the image count and each length lie in 0 to 65535. The total only
            // sizes imageData and is not checked against the sum of the lengths.
            imageData = new byte[datainputstream.readInt()];
            imageCount = datainputstream.readChar();
            imageIndex = new int[imageCount][2];
            int offset = 0;
            for (int index = 0; index < imageCount; index++) {
                // Offsets are running sums of the lengths, so lengths 10, 20 and 5 give offsets 0,
                // 10 and 30. The stream is left at the start of the body, which the caller must
                // read next into imageData.
                imageIndex[index][0] = offset;
                imageIndex[index][1] = datainputstream.readChar();
                offset += imageIndex[index][1];
            }

        } catch (Exception exception) {
            // A header cut short leaves the static fields partly set, and the error is only
            // printed.
            exception.printStackTrace();
        }
    }

    /**
     * max must be 0 or more. max = 0 always gives 0, and max = -1 makes the modulus zero, which
     * throws ArithmeticException. A new Random is made on each call.
     */
    public int randomUpTo(int max) {
        // The result lies in 0..max. For max = 5, nextInt() % 6 falls in -5..5, and its absolute value
        // falls in 0..5.
        return Math.abs(new Random().nextInt() % (max + 1));
    }

    // Recreates the store empty unless it already holds both records.
    public boolean ensureRecordStore(String name) {
        boolean ready = false;
        try {
            RecordStore recordstore = RecordStore.openRecordStore(name, false);
            // True is returned only for a store that opens and holds exactly two records. Any
            // other count, such as 1 or 3, wipes the store and leaves it empty.
            if (recordstore.getNumRecords() != 2) {
                recordstore.closeRecordStore();
                recordstore = null;
                // The store is closed first because MIDP refuses to delete a record store that is
                // still open.
                RecordStore.deleteRecordStore(name);
                recordstore = RecordStore.openRecordStore(name, true);
                recordstore.closeRecordStore();
                recordstore = null;
            } else {
                recordstore.closeRecordStore();
                recordstore = null;
                ready = true;
            }
        } catch (Exception exception) {
            // Reached when the store does not exist, because it was opened without creation. It is
            // created empty here, and false is returned.
            try {
                RecordStore recordstore1 = RecordStore.openRecordStore(name, true);
                recordstore1.closeRecordStore();
                recordstore1 = null;
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }
        }
        return ready;
    }

    // Record 1 of "sot" holds the sound setting, record 2 the game state.
    public void loadGame(int slot) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("sot", false);
            // The record id is slot + 1: 0 reads the sound flag from record 1, and 1 reads the game
            // state from record 2.
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(slot + 1));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Any slot other than 0 or 1 still reads record slot + 1 but parses nothing from it.
            if (slot == 0) {
                soundEnabled = datainputstream.readBoolean();
            } else
            if (slot == 1) {
                gameCanvas.readState(datainputstream);
            }
            bytearrayinputstream.close();
            bytearrayinputstream = null;
            datainputstream.close();
            datainputstream = null;
            recordstore.closeRecordStore();
            recordstore = null;
        } catch (Exception exception) {
            exception.printStackTrace();
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception1) { }
            }
            // A missing or unreadable sound record is replaced by the current flag, which is true
            // if nothing was loaded, so the next load finds record 1. A failed slot 1 load only
            // closes the store.
            if (slot == 0) {
                saveGame(0);
            }
        }
    }

    // Each map is 20x20 big-endian 16-bit tiles, 800 bytes per map.
    public void loadMap(int map) {
        try {
            // Reads record 2 of "data0" through readRecord and parses it as a packed table. The
            // per-image offsets go unused, because tiles are indexed from the start of the body.
            // Map m fits only if the body holds at least (m + 1) * 800 bytes, so map 2 needs 2400.
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(readRecord(2));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            readImageTable(datainputstream);
            // As in loadImageFromBytes, read copies as many bytes as remain without checking the
            // count.
            datainputstream.read(imageData);
            bytearrayinputstream.close();
            bytearrayinputstream = null;
            datainputstream.close();
            datainputstream = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The tiles are read from imageData after the try block, so record 2 must hold every map.
        // imageData is released only after all 400 tiles of the map are copied.
        for (int row = 0; row < 20; row++) {
            for (int column = 0; column < 20; column++) {
                // Tile (row, column) of a map starts at byte map*800 + row*40 + column*2, high byte
                // first. For map 1, row 2, column 3 that is bytes 886 and 887. Shifting left 24
                // and then right unsigned keeps each byte unsigned, so bytes 0x01 and 0xFF give
                // 256 + 255 = 511, not a sign-extended value.
                gameCanvas.mapData[row][column] = (short)((imageData[row * 40 + column * 2 + map * 800] << 24 >>> 16) + (imageData[row * 40 + column * 2 + 1 + map * 800] << 24 >>> 24));
            }

        }

        // The table is dropped here, so every call loads and parses record 2 again.
        releaseImageData();
    }

    protected void pauseApp() {
    }

    public void playMusic(String name, int loops) {
        // Returns at once, and the player is built on a new thread. That thread reads both fields
        // when it runs, so if two calls come close together, both threads may use the later call's
        // path and loop count.
        musicPath = "/res/sound/" + name + ".mid";
        loopCount = loops;
        (new Thread(){

            public void run() {
                // playMusic's threads and stopMusic take turns on player.
                synchronized (spook.this) {
                    try {
                        if (player != null) {
                            // The old player is deallocated first, then its listener is removed
                            // and it is closed.
                            if (player.getState() == Player.PREFETCHED) {
                                player.deallocate();
                            }
                            player.removePlayerListener(playerListener);
                            player.close();
                            player = null;
                        }
                        // name selects a MIDI file under /res/sound/ with a ".mid" suffix.
                        InputStream inputstream = getClass().getResourceAsStream(musicPath);
                        player = Manager.createPlayer(inputstream, "audio/midi");
                        // The steps run in this order so the player ends up PREFETCHED.
                        if (player.getState() == Player.UNREALIZED) {
                            player.realize();
                        }
                        if (player.getState() == Player.REALIZED) {
                            player.prefetch();
                        }
                        player.addPlayerListener(playerListener);
                        // MMAPI rejects a loop count of 0 and treats -1 as endless. Any exception
                        // in this block is swallowed, which leaves the player as far as setup got.
                        player.setLoopCount(loopCount);
                        if (player.getState() == Player.PREFETCHED) {
                            // With sound off, the player stays PREFETCHED, because stop on a
                            // player that has not started does nothing.
                            if (soundEnabled) {
                                player.start();
                            } else {
                                player.stop();
                            }
                        }
                        inputstream.close();
                        inputstream = null;
                    } catch (Exception exception) { }
                }
            }

        }).start();
    }

    /**
     * Handles only DEVICE_AVAILABLE, which MMAPI posts when the audio device is free again, and
     * restarts the player field rather than player1. Every other event is ignored. A failure, such
     * as player being null after stopMusic, is swallowed.
     */
    public void playerUpdate(Player player1, String event, Object obj) {
        if (event == PlayerListener.DEVICE_AVAILABLE) {
            try {
                player.start();
            } catch (Exception exception) { }
        }
    }

    public void quit() {
        // The canvas flag is set before the MIDlet goes away.
        gameCanvas.exiting = true;
        try {
            // destroyApp is called by hand because notifyDestroyed tells the platform the MIDlet
            // is already destroyed, and the platform does not call destroyApp after it.
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void releaseImageData() {
        // imageCount is not reset, so extractImage's range check can still pass after this call.
        imageData = null;
        imageIndex = null;
        System.gc();
    }

    public void saveGame(int slot) {
        try {
            // Opened with creation, so the first save makes the store. The bytes are built in
            // memory first and then written as one record.
            RecordStore recordstore = RecordStore.openRecordStore("sot", true);
            byte data[] = null;
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                if (slot == 0) {
                    dataoutputstream.writeBoolean(soundEnabled);
                } else
                if (slot == 1) {
                    // Slot 1 lets the canvas write its state into the stream; those bytes become
                    // record 2 of "sot", which loadGame(1) hands to gameCanvas.readState.
                    gameCanvas.saveGame(dataoutputstream);
                }
                data = bytearrayoutputstream.toByteArray();
                bytearrayoutputstream.close();
                bytearrayoutputstream = null;
                dataoutputstream.close();
                dataoutputstream = null;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (slot == 0) {
                // Record ids from addRecord start at 1 and rise by one, so on an empty store this
                // add creates record 1. Later saves overwrite record 1 in place.
                if (recordstore.getNumRecords() <= 0) {
                    recordstore.addRecord(data, 0, data.length);
                } else {
                    recordstore.setRecord(1, data, 0, data.length);
                }
            } else
            if (slot == 1) {
                // With only record 1 present, this add creates record 2. If slot 1 is saved into
                // an empty store, the state becomes record 1 instead, so slot 0 must be saved
                // first for the ids that loadGame expects.
                if (recordstore.getNumRecords() <= 1) {
                    recordstore.addRecord(data, 0, data.length);
                } else {
                    recordstore.setRecord(2, data, 0, data.length);
                }
            }
            recordstore.closeRecordStore();
            recordstore = null;
            data = null;
            System.gc();
        } catch (Exception exception1) {
            // A failure while opening or writing the store is only printed, and the setting or
            // state is then not saved.
            exception1.printStackTrace();
        }
    }

    public void writeRecord(byte data[], String storeName)
        throws RecordStoreException {
        // The store is opened without creation, so it must already exist, for instance as
        // ensureRecordStore leaves it; otherwise the RecordStoreException reaches the caller.
        RecordStore recordstore = RecordStore.openRecordStore(storeName, false);
        // Each call appends a new record with the next id and never overwrites, so after
        // ensureRecordStore empties a store, the first two calls become records 1 and 2.
        recordstore.addRecord(data, 0, data.length);
        recordstore.closeRecordStore();
        recordstore = null;
        data = null;
        System.gc();
    }

    public void sleep(int millis) {
        try {
            // An interruption is swallowed, so the call may return before millis have passed.
            Thread.sleep(millis);
        } catch (Exception exception) { }
    }

    protected void startApp()
        throws MIDletStateChangeException {
        // The canvas runs on its own thread. MIDP calls startApp again after every resume from
        // pause, and the flag stops those later calls from starting a second thread.
        if (!started) {
            started = true;
            (new Thread(gameCanvas)).start();
        }
    }

    /**
     * Synchronized on this, the same monitor the playMusic thread locks, so stopping cannot
     * interleave with a player being built. A playMusic thread still waiting for the lock runs
     * afterwards and creates a new player.
     */
    public synchronized void stopMusic() {
        try {
            if (player != null) {
                // stop returns the player to PREFETCHED, so the deallocate check below then
                // applies as well.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                // Removing the listener before close keeps this player's closing event from
                // reaching playerUpdate.
                player.removePlayerListener(playerListener);
                player.close();
                player = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


}
