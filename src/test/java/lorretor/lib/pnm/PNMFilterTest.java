package lorretor.lib.pnm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests des deux taches de la bibliotheque, par PNMFilter comme un appelant
 * l'utilise : le chargement d'une image PNM et l'enregistrement au format PPM.
 */
public class PNMFilterTest{

  @Rule
  public TemporaryFolder dossier=new TemporaryFolder();

  /*
   * renvoie l'en-tete en ASCII suivi des octets <code>valeurs</code>
   */
  private static byte[] octets(String entete,int... valeurs){
    byte[] b=new byte[entete.length()+valeurs.length];
    for(int i=0;i<entete.length();i++)b[i]=(byte)entete.charAt(i);
    for(int i=0;i<valeurs.length;i++)b[entete.length()+i]=(byte)valeurs[i];
    return b;
  }

  /*
   * ecrit le fichier <code>nom</code> dans le dossier temporaire et renvoie son chemin
   */
  private String ecrire(String nom,byte[] contenu) throws Exception{
    File f=dossier.newFile(nom);
    Files.write(f.toPath(),contenu);
    return f.getAbsolutePath();
  }

  /*
   * charge l'image par son nom de fichier et renvoie ses pixels en 0xRRVVBB
   */
  private static int[] charger(String nom,int largeur) throws Exception{
    PixelGrabber pg=new PixelGrabber(PNMFilter.getImage(nom),0,0,-1,-1,true);
    assertTrue("statut "+pg.getStatus(),pg.grabPixels());
    assertEquals(largeur,pg.getWidth());
    int[] p=(int[])pg.getPixels();
    for(int i=0;i<p.length;i++)p[i]&=0xFFFFFF;
    return p;
  }

  /*
   * convertit des niveaux de gris en pixels 0xRRVVBB
   */
  private static int[] gris(int... niveaux){
    for(int i=0;i<niveaux.length;i++)niveaux[i]*=0x010101;
    return niveaux;
  }

  // chargement

  @Test
  public void chargePPM() throws Exception{
    String p3=ecrire("a.ppm",octets("P3\n# commentaire\n2 2\n255\n255 0 0 0 255 0\n0 0 255 18 52 86\n"));
    assertArrayEquals(new int[]{0xFF0000,0x00FF00,0x0000FF,0x123456},charger(p3,2));
    String p6=ecrire("b.ppm",octets("P6\n# commentaire\n2 1\n255\n",255,0,0,0x12,0x34,0x56));
    assertArrayEquals(new int[]{0xFF0000,0x123456},charger(p6,2));
  }

  @Test
  public void chargePGM() throws Exception{
    String p2=ecrire("a.pgm",octets("P2\n3 2\n100\n0 50 100\n10 20 30\n"));
    assertArrayEquals(gris(0,127,255,25,51,76),charger(p2,3));
    String p5=ecrire("b.pgm",octets("P5\n3 1\n200\n",0,100,200));
    assertArrayEquals(gris(0,127,255),charger(p5,3));
  }

  @Test
  public void chargePBM() throws Exception{
    String p1=ecrire("a.pbm",octets("P1\n4 2\n1 0 1 0\n0 1 1 0\n"));
    assertArrayEquals(gris(0,255,0,255,255,0,0,255),charger(p1,4));
    // 10 pixels par ligne : les 6 bits de remplissage du second octet sont ignores
    String p4=ecrire("b.pbm",octets("P4\n10 2\n",0xAA,0xBF,0x07,0xC0));
    assertArrayEquals(gris(0,255,0,255,0,255,0,255,0,255,
                           255,255,255,255,255,0,0,0,0,0),charger(p4,10));
  }

  @Test
  public void refuseTypeInconnu() throws Exception{
    String p7=ecrire("a.pam",octets("P7\n2 2\n255\n",1,2,3,4));
    PixelGrabber pg=new PixelGrabber(PNMFilter.getImage(p7),0,0,-1,-1,true);
    assertFalse(pg.grabPixels());
    assertTrue((pg.getStatus()&ImageObserver.ERROR)!=0);
  }

  // enregistrement

  @Test
  public void enregistreImagePNM() throws Exception{
    Image image=PNMFilter.getImage(ecrire("a.ppm",octets("P3\n2 1\n255\n255 0 0 18 52 86\n")));
    File sortie=new File(dossier.getRoot(),"b.ppm");
    PNMFilter.saveImage(image,sortie.getAbsolutePath());
    assertArrayEquals(octets("P6\n2 1\n255\n",255,0,0,0x12,0x34,0x56),Files.readAllBytes(sortie.toPath()));
  }

  @Test
  public void enregistreImageRecadree() throws Exception{
    BufferedImage bi=new BufferedImage(3,2,BufferedImage.TYPE_INT_RGB);
    bi.setRGB(0,0,0xFF0000);
    bi.setRGB(1,0,0x00FF00);
    bi.setRGB(2,1,0x123456);
    Image image=Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(bi.getSource(),new CropImageFilter(1,0,2,2)));
    File sortie=new File(dossier.getRoot(),"c.ppm");
    PNMFilter.saveImage(image,sortie);
    assertArrayEquals(octets("P6\n2 2\n255\n",0,255,0,0,0,0,0,0,0,0x12,0x34,0x56),Files.readAllBytes(sortie.toPath()));
  }
}
