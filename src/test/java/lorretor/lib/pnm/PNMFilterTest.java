package lorretor.lib.pnm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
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
   * adresse dont le flux rend un octet par lecture, sans jamais en annoncer
   * de disponible, comme un flux reseau lent
   */
  private static URL lente(final byte[] contenu) throws Exception{
    return new URL(null,"lente:image",new URLStreamHandler(){
      protected URLConnection openConnection(URL u){
        return new URLConnection(u){
          public void connect(){}
          public InputStream getInputStream(){
            return new ByteArrayInputStream(contenu){
              public synchronized int read(byte[] b,int off,int len){return super.read(b,off,Math.min(len,1));}
              public synchronized int available(){return 0;}
            };
          }
        };
      }
    });
  }

  /*
   * charge l'image par son nom de fichier et renvoie ses pixels en 0xRRVVBB
   */
  private static int[] charger(String nom,int largeur) throws Exception{
    return charger(PNMFilter.getImage(nom),largeur);
  }

  /*
   * renvoie les pixels de l'image en 0xRRVVBB
   */
  private static int[] charger(Image image,int largeur) throws Exception{
    PixelGrabber pg=new PixelGrabber(image,0,0,-1,-1,true);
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
    // en-tete sur une seule ligne, lignes de texte decalees des lignes de l'image
    String p3b=ecrire("c.ppm",octets("P3 2 2 255\n255 0 0 0 255 0 0 0\n255 18 52 86\n"));
    assertArrayEquals(new int[]{0xFF0000,0x00FF00,0x0000FF,0x123456},charger(p3b,2));
  }

  @Test
  public void chargePGM() throws Exception{
    String p2=ecrire("a.pgm",octets("P2\n3 2\n100\n0 50 100\n10 20 30\n"));
    assertArrayEquals(gris(0,127,255,25,51,76),charger(p2,3));
    String p5=ecrire("b.pgm",octets("P5\n3 1\n200\n",0,100,200));
    assertArrayEquals(gris(0,127,255),charger(p5,3));
    // flux qui rend moins d'octets que demandes
    Image lent=PNMFilter.getImage(lente(octets("P5\n3 2\n200\n",0,100,200,20,40,60)));
    assertArrayEquals(gris(0,127,255,25,51,76),charger(lent,3));
  }

  @Test
  public void chargePBM() throws Exception{
    String p1=ecrire("a.pbm",octets("P1\n4 2\n1 0 1 0\n0 1 1 0\n"));
    assertArrayEquals(gris(0,255,0,255,255,0,0,255),charger(p1,4));
    // 10 pixels par ligne : les 6 bits de remplissage du second octet sont ignores
    String p4=ecrire("b.pbm",octets("P4\n10 2\n",0xAA,0xBF,0x07,0xC0));
    assertArrayEquals(gris(0,255,0,255,0,255,0,255,0,255,
                           255,255,255,255,255,0,0,0,0,0),charger(p4,10));
    // en P1 les chiffres peuvent se suivre sans espace, sur des lignes de texte decalees
    String p1b=ecrire("c.pbm",octets("P1\n4 2\n101001\n10\n"));
    assertArrayEquals(gris(0,255,0,255,255,0,0,255),charger(p1b,4));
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
    // une erreur d'ecriture (disque plein) ou de lecture de l'image est transmise
    assertThrows(IOException.class,()->PNMFilter.saveImage(image,"/dev/full"));
    Image p7=PNMFilter.getImage(ecrire("a.pam",octets("P7\n2 2\n255\n",1,2,3,4)));
    assertThrows(Exception.class,()->PNMFilter.saveImage(p7,sortie));
  }

  @Test
  public void enregistreAutresProducteurs() throws Exception{
    BufferedImage bi=new BufferedImage(3,2,BufferedImage.TYPE_INT_RGB);
    bi.setRGB(0,0,0xFF0000);
    bi.setRGB(1,0,0x00FF00);
    bi.setRGB(2,1,0x123456);
    Image image=Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(bi.getSource(),new CropImageFilter(1,0,2,2)));
    File sortie=new File(dossier.getRoot(),"c.ppm");
    PNMFilter.saveImage(image,sortie);
    assertArrayEquals(octets("P6\n2 2\n255\n",0,255,0,0,0,0,0,0,0,0x12,0x34,0x56),Files.readAllBytes(sortie.toPath()));
    // pixels en octets : ce sont des indices de la palette
    IndexColorModel palette=new IndexColorModel(16,2,new byte[]{0,0x12},new byte[]{0,0x34},new byte[]{0,0x56});
    PNMFilter.saveImage(Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(2,1,palette,new byte[]{1,0},0,2)),sortie);
    assertArrayEquals(octets("P6\n2 1\n255\n",0x12,0x34,0x56,0,0,0),Files.readAllBytes(sortie.toPath()));
  }
}
