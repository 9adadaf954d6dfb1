package lorretor.lib.pnm;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

/**
 * Cette classe contient les methodes que permette l'enregistrement d'une
 * image au format PPM (Portable Pixmaps) dans un fichier.
 * @see PNMFilter
 */

public class PNMCodec {

  /*
   * flux de sortie pour l'enregistrement du fichier
   */
  private DataOutputStream flux;

  /*
   * largeur de l'image en pixels
   */
  private int width=0;
  /*
   * hauteur de l'image en pixels
   */
  private int height=0;
  /*
   * stocke les valeurs r,v,b de l'image
   */
  private int[] image;

  /*
   * indique si l'on est en mode sauvegarde
   */
  private boolean save=false;
  /*
   * erreur survenue pendant l'enregistrement, transmise a l'appelant
   */
  private Exception erreur;
  /*
   * variable permettant l'affichage de message de debogage
   */
  private static boolean DEBUG=false;

  /**
   * Methode permettant de sauver l'image <code>image</code> sous le nom
   * de <code>file</code>.
   * @param image l'image à enregistrer
   * @param file le nom du fichier a creer
   * @exception Exception lancée si une erreur survient
   */
  public void saveImage(Image image,File file) throws Exception{
    save=true;
    erreur=null;
    if(DEBUG)System.out.println("sauvegarde name: "+file.getAbsolutePath());
    //on cree le fichier de sortie
    flux=new DataOutputStream(new FileOutputStream(file));
    //on commence la prise d'information sur l'image
    image.getSource().startProduction(new PNMConsumer());
    //une erreur survenue pendant la production (si elle est synchrone) est transmise
    if(erreur!=null)throw erreur;
  }

  /**
   * Classe interne servant a recuperer les informations sur l'image.
   * @see PNMCodec
   */
  public class PNMConsumer implements ImageConsumer{

     /**
     * Procedure appelee par le producteur
     * d'image lorsque la terminaison de la requete de reconstruction est
     * demandee.
     * Toutes les donnees contenues dans le tableau <i>image</i> sont
     * alors sauvegardees dans un fichier au format PPM et fermee.
     * @param state le code d'erreur
     */
    public void imageComplete(int state){
      if(DEBUG)System.out.println("imageComplete");
      if(save && state==ImageConsumer.STATICIMAGEDONE){
        try{
          if(DEBUG)System.out.println("ecriture de l'en-tete");
          // ecriture de l'en-tete
          flux.writeByte('P');
          flux.writeByte('6');
          flux.writeByte('\n');
          byte[] size=(width+" "+height).getBytes();
          for(int i=0;i<size.length;i++)flux.writeByte(size[i]);
          flux.writeByte('\n');
          flux.writeByte('2');flux.writeByte('5');flux.writeByte('5');flux.writeByte('\n');
          // ecriture des valeurs de l'image dans le flux
          int size2=width*height;
          for(int i=0;i<size2;i++){
            flux.writeByte(image[i]>>16);
            flux.writeByte(image[i]>>8);
            flux.writeByte(image[i]);
          }
          //fermeture du flux
          flux.close();
        }catch(Exception e){
          erreur=e;
        }
        save=false;
      }else if(state==ImageConsumer.IMAGEABORTED)System.out.println("image reading aborted");
      else if(state==ImageConsumer.IMAGEERROR)System.out.println("error produce during the reading");
      else if(state==ImageConsumer.SINGLEFRAME)System.out.println("SINGLEFRAME");
      else if(state==ImageConsumer.SINGLEFRAMEDONE)System.out.println("SINGLEFRAMEDONE");
      //la production se termine sans image complete : l'image n'est pas enregistree
      if(save && state!=ImageConsumer.SINGLEFRAMEDONE)erreur=new Exception("image not saved");
      //le flux est ferme meme apres une erreur, sauf entre deux images d'une animation
      if(state!=ImageConsumer.SINGLEFRAMEDONE)try{flux.close();}catch(Exception e){}
    }

     /**
     * Methode appelee par le producteur d'image afin d'indiquer le type
     * d'information que l'on va lui envoyer.
     * @param colorModel un object de type ColorModel indiquant le type d'encodage
     * a utiliser
     */
    public void setColorModel(ColorModel colorModel){
      if(DEBUG)System.out.println("setColorModel: "+colorModel);
    }

     /**
     * Procedure appelee par le producer pour specifier les dimensions de l'image.
     * @param width la largeur de l'image
     * @param height la hauteur de l'image
     * @see PNMCodec#width
     * @see PNMCodec#height
     */
    public void setDimensions(int width,int height){
      PNMCodec.this.width=width;
      PNMCodec.this.height=height;
      image=new int[width*height];
    }

     /**
     * Appel a cette methode pour indiquer l'ordre de presentation de l'image
     * @param hintflags indique l'ordre de presentation de l'image
     */
    public void setHints(int hintflags){
      if(DEBUG){
        System.out.println("setHints");
        if(hintflags==ImageConsumer.RANDOMPIXELORDER)System.out.println("RANDOMPIXELORDER");
        else if(hintflags==ImageConsumer.TOPDOWNLEFTRIGHT)System.out.println("TOPDOWNLEFTRIGHT");
        else if(hintflags==ImageConsumer.COMPLETESCANLINES)System.out.println("COMPLETESCANLINES");
        else if(hintflags==ImageConsumer.SINGLEPASS)System.out.println("SINGLEPASS");
        else if(hintflags==ImageConsumer.SINGLEFRAME)System.out.println("SINGLEFRAME");
      }
    }

     /**
     * Procedure appelee par l'objet producer pour specifier la position et
     * le rendu des pixels de l'image.
     * Les donnees que l'on recoit sont stockes dans un tableau <i>pixels</i>,
     * dont les valeurs correspondent a l'index de la table des couleurs <i>model</i>,
     * que l'on recoit ensuite a l'aide de la methode <i>getBlue(<code>pixel</code>),
     * getRed(<code>pixel</code>) et getGreen(<code>pixel</code>)</i>.
     * Apres avoir recu les informations sur l'image, on convertit le tableau
     * en valeurs r,v,b grace a ces memes valeurs que l'on stocke dans le tableau
     * <i>this.image</i> a l'aide d'un "ou logique".
     * @param x la position en x du pixel sur l'image
     * @param y la position en y du pixel sur l'image
     * @param w la largeur du pixel
     * @param h la hauteur du pixel
     * @param model la table des couleurs
     * @param pixels les valeurs r,v,b de chaque pixel de l'image
     * @param off donne le decalage courrant du tableau
     * @param scansize la longueur d'une ligne dans le tableau pixels
     * @see PNMCodec#image
     */
    public void setPixels(int x,int y,int w,int h,ColorModel model,int[] pixels,int off,int scansize){
      int p;
      for(int j=0;j<h;j++)
        for(int i=0;i<w;i++){
          p=pixels[off+j*scansize+i];
          PNMCodec.this.image[(j+y)*width+i+x]=model.getBlue(p)|(model.getGreen(p)<<8)|(model.getRed(p)<<16)|(255<<24);
        }
    }

     /**
     * Permet au producer de specifier des informations sur l'image qui ne
     * sont pas directement lies aux valeurs des pixels.
     * @param p la liste des proprietes de l'image
     */
    public void setProperties(Hashtable p){
      if(DEBUG)System.out.println("setProperties "+p);
    }

    /**
     * Procedure appelee par le producer pour specifier la position et
     * le rendu des pixels de l'image.
     * Les donnees que l'on recoit sont stockes dans un tableau <i>pixels</i>,
     * dont les valeurs correspondent a l'index de la table des couleurs <i>model</i>,
     * que l'on recoit a l'aide de la methode <i>getBlue(<code>pixel</code>),
     * getRed(<code>pixel</code>) et getGreen(<code>pixel</code>)</i>.
     * Apres avoir recu les informations sur l'image,ils sont stockes dans le tableau
     * <i>this.image</i> a l'aide de l'operateur "ou logique".
     * @param x la position en x du pixel sur l'image
     * @param y la position en y du pixel sur l'image
     * @param w la largeur du pixel
     * @param h la hauteur du pixel
     * @param model la table des couleurs
     * @param pixels les valeurs rouge,vert,bleu de chaque pixel de l'image
     * @param off index de depart de l'information pixel a lire dans le tableau pixels
     * @param scansize la longueur d'une ligne dans le tableau pixels
     * @see PNMCodec#image
     */
    public void setPixels(int x,int y,int w,int h,ColorModel model,byte[] pixels,int off,int scansize){
      //convertion des donnees
      int[] pixel32=new int[pixels.length];
      for(int i=0;i<pixel32.length;i++)pixel32[i]=pixels[i]&0xFF;
      setPixels(x,y,w,h,model,pixel32,off,scansize);
    }

  }
}
