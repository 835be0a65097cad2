// Stand-in: the compat library's notification builder; a() builds with Android's Notification.Builder.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ds {
  public final Notification u = new Notification();
  public CharSequence e;
  public CharSequence f;
  public CharSequence m;
  public PendingIntent g;
  public int j;
  public boolean k;
  public String o;
  public int q;
  private final Context contexte;
  private final String canal;
  private bs style;
  private boolean annulationAuto;

  public ds(Context contexte, String canal) {
    this.contexte = contexte;
    this.canal = canal;
  }

  /** Texte coupé à 5120 caractères. */
  public static CharSequence b(CharSequence texte) {
    return texte != null && texte.length() > 5120 ? texte.subSequence(0, 5120) : texte;
  }

  public void e(bs style) {
    this.style = style;
  }

  public void c(boolean annulationAuto) {
    this.annulationAuto = annulationAuto;
  }

  @SuppressWarnings("deprecation")
  public Notification a() {
    Notification.Builder constructeur = new Notification.Builder(contexte, canal)
        .setSmallIcon(u.icon)
        .setContentTitle(e)
        .setContentText(f)
        .setSubText(m)
        .setContentIntent(g)
        .setPriority(j)
        .setShowWhen(k)
        .setCategory(o)
        .setColor(q)
        .setDefaults(u.defaults)
        .setVibrate(u.vibrate)
        .setAutoCancel(annulationAuto);
    if (style != null) constructeur.setStyle(new Notification.BigTextStyle().bigText(style.b));
    Notification notification = constructeur.build();
    notification.flags |= u.flags;
    return notification;
  }
}
