package lorretor.lib.pnm;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Classe décodant le format PNM (Portable Anymap) en trois
 * formats : PBM (Portable BitMaps), PGM (Portable GrayMaps),
 * PPM (Portable Pixmaps).
 * @see PNMFilter
 */


public class PNMDecodec extends Component implements ImageProducer{

  /**
   * Variable permettant l'affichage de messages de controle.
   */
  private static boolean DEBUG=false;

  private boolean pbm=false;
  private boolean pgm=false;
  private boolean ppm=false;

  /**
   * Hauteur de l'image en pixel
   */
  private int height=0;
  /**
   * Largeur de l'image en pixel
   */
  private int width=0;
  /**
   * Taille de l'image en pixel width*height
   */
  private int size;
  /**
   * Numero de la ligne lue courrante
   */
  private int currentLine=0;
  /**
   * Variable indiquant si les donnees sont binaires <i>true</i> ou en
   * ACSII <i>false</i>
   */
  private boolean binaire=false;
  /**
   * Valeur d'intensite de l'image (nuance de couleurs si elle en possede)
   */
  private int intensite=255;
  /**
   * DataInputStream permettant de stocker le flux d'information au format PNM
   * associe au fichier de l'image à décoder
   */
  private DataInputStream flux;
  /**
   * URL du fichier de l'image concernée
   */
  private URL file;
  /**
   * Tableau des valeurs r,v,b de la ligne courrante.
   */
  private int[] imageLine;
  /**
   * Liste des consommateurs d'image inscrits aupres de ce producteur.
   */
  private Hashtable consumers=new Hashtable(3);

  /**
   *  cree un objet image contenant l'image pointee par le fichier <code>file</code>,
   * encode au format PNM.
   * @param file le nom du fichier contenant l'image a codee
   * @exception Exception lancee si une erreur est produite lors de la recuperation de l'image
   */
  public Image getImage(URL file) throws Exception{
    this.file=file;
    return createImage(this);
  }

  /**
   *  ajoute l'objet <code>ico</code> dans la liste des consommateurs d'image
   * @param ico l'objet consommateur a inscrire
   */
  public void addConsumer(ImageConsumer ico) {
    consumers.put(ico,ico);
  }

  /**
   * Methode permettant de savoir si l'object <code>ico</code> fait partie
   * de la liste des objets etant sous la surveillance de cette notification
   * @param ico l'object a rechercher
   * @return <i>true</i> si l'object se trouve dans la liste,<i>false</i> sinon
   */
   public boolean isConsumer(ImageConsumer ico) {
    if(consumers.get(ico)!=null)return true;
    return false;
  }

  /**
   * Procedure permet de supprimer l'objet consommateur <code>ic</code>
   * de la liste.
   * @param ic l'objet a supprimer
   */
  public void removeConsumer(ImageConsumer ic) {
    consumers.remove(ic);
  }

  /**
   * Methode qui permet d'associer un objet consommateur <code>ic</code>
   * au producteur d'image courrant et de commencer la production d'image
   * et resupprimer l'objet consommateur de la liste ensuite.
   * @param ic l'objet consommateur a associer
   */
  public void startProduction(ImageConsumer ic){
    addConsumer(ic);
    startProduction();
    removeConsumer(ic);
  }

  /**
   * Procedure permettant de demander une re-production de l'image en
   * l'envoyant du haut vers le bas dans le cadre approprie.
   * Pour le moment on se contente d'afficher le consommateur.
   * @param ico l'objet consommateur concerne la requete
   */
  public void requestTopDownLeftRightResend(ImageConsumer ico){
    System.out.println("requestTopDown :"+ico);
  }

  /**
   * Methode appelee par un consommateur d'image pour demarer la reception
   * d'information sur l'image et de leur transmission aux consommateurs
   * correspondants. On commence par recuperer les informations importantes
   * sur l'image : dimension,format PNM,parametres,..etc. Puis l'on tranmet
   * les informations aux consommateurs et envoie alors l'information sur la
   * fin de la reception.
   */
  public void startProduction(){
    try{
      //réception des informations sur l'image
      flux=new DataInputStream(file.openStream());
      // lecture des informations
      readHeader();
      if(DEBUG)System.out.println("lecture de l'entete");
      // transmission des informations
      Enumeration e=consumers.keys();
      while(e.hasMoreElements()){
        ImageConsumer ic=(ImageConsumer)e.nextElement();
        // envoie des dimensions
        ic.setDimensions(width,height);
        size=width*height;
        // envoie de l'information d'encodage de l'image
        ic.setColorModel(ColorModel.getRGBdefault());
	 // envoie des parametres
        ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT);
      }
      if(DEBUG)System.out.println("info de controle envoye");
      // recuperation des donnees
      readValue();
      if(DEBUG)System.out.println("fin lecture");
      // fin de la reception de l'image
      e=consumers.keys();
      while(e.hasMoreElements()){
        ImageConsumer ic=(ImageConsumer)e.nextElement();
        ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
      }
      return;
    }catch(Exception e){
      //indique l'erreur aux consommateurs
      Enumeration  e2=consumers.keys();
      while(e2.hasMoreElements()){
        ImageConsumer ic=(ImageConsumer)e2.nextElement();
        ic.imageComplete(ImageConsumer.IMAGEERROR);
      }
    }finally{
      //fermeture du flux
      try{flux.close();}catch(Exception e){}
    }
  }

  /**
   * Methode appelee afin de lire les informations contenues
   * dans l'entete au format PNM, du fichier <i>file</i> sur
   * l'image avant la transmission de donnees.
   * @exception Exception levee si une erreur est produite lors de la lecture.
   */
  private void readHeader() throws Exception{

    if(DEBUG)System.out.println("readHeader");
    // reinitialise les types
    pbm=false;
    pgm=false;
    ppm=false;
    binaire=false;

    //variable stockant le mode a utilise : ASCII ou RAW
    char type=' ';
    //indique combien de lignes d'entete (hors commentaires) on doit lire
    int commande=1;
    String info;
    while(commande>0){
      info=flux.readLine();
      info=info.trim();
      info=info.toUpperCase();
      if(info!=null && info.length()>1 && info.charAt(0)!='#'){
        if(info.length()>=2 && info.charAt(0)=='P'){
          type=info.charAt(1);
          if(DEBUG)System.out.println("type "+type);
          if(type=='1' || type=='4'){
            pbm=true;
            intensite=1;
          }else if(type=='2' || type=='5')pgm=true;
          else if(type=='3' || type=='6')ppm=true;
          else throw new Exception("file not correct");
          if(type=='4' || type=='5' || type=='6')binaire=true;
          //le reste de la ligne (dimensions, intensite) est lu avant la suite du fichier
          flux=new DataInputStream(new SequenceInputStream(new ByteArrayInputStream((info.substring(2)+"\n").getBytes()),flux));
        }else throw new Exception("file not correct");
        commande--;
      }
    }
    //lecture des dimensions
    char val;
    while(true){
      do{
        val=(char)flux.readByte();
      }while(val!='#' && (val<'0' || val>'9'));
      if(val=='#')skipLine();
      else{
        width=getNumber(val);
        height=getNumber(' ');
        if(DEBUG)System.out.println("taille "+width+" "+height);
        if(width<0 || height<0 || (long)width*height*3>Integer.MAX_VALUE)
          throw new Exception("file not correct");
        if(type=='2' || type=='3' || type=='5' || type=='6'){
          intensite=getNumber(' ');
          if(DEBUG)System.out.println("intensite "+intensite);
        }
        break;
      }
    }
  }

  /**
   * Cette procedure permet d'ignorer tous les caracteres de la ligne
   * courrante jusqu'au prochain '\n'
   * @exception excption lancee si une erreur se produit en lisant
   * les informations sur l'image
   */
  private void skipLine() throws Exception{
    if(DEBUG)System.out.println("skipLine");
    while(true){
      char c=(char)flux.readByte();
      if(c=='\n') break;
    }
  }

  /**
   * Cette fonction permet de recuperer la valeur numerique caracteristique d'une
   * suite de chiffres, e.g: 0--&gt;0, 123--&gt;123
   * @return la valeur numerique auquel la suite de chiffre correspond
   */
  private int getNumber(char val) throws Exception{
    if(DEBUG)System.out.println("getNumber");
    //variable stockant la valeur numerique de la suite de chiffres
    long number=0;
    //indique si un chiffre significatif est trouve
    boolean value=false;
    do{
    //pour chaque chiffre on decale la valeur actuelle
      number=number*10;
      switch(val){
        case '0': break;
        case '1': number+=1;value=true;break;
        case '2': number+=2;value=true;break;
        case '3': number+=3;value=true;break;
        case '4': number+=4;value=true;break;
        case '5': number+=5;value=true;break;
        case '6': number+=6;value=true;break;
        case '7': number+=7;value=true;break;
        case '8': number+=8;value=true;break;
        case '9': number+=9;value=true;break;
        default: if(value)return (int)(number/10);
      }
      if(number>Integer.MAX_VALUE)throw new Exception("file not correct");
      val=(char)flux.readByte();
    }while(true);
  }

  /**
   * Methode permettant de lire les differentes donnees
   * en fonction du type de donnees : <i>bytes,strings,bin</i>.
   */
  private void readValue() throws Exception{
    try{
      currentLine=0;
      if(pbm && binaire)readBitValue();
      else if(pgm && binaire)readByteValue();
      else if(ppm && binaire)readBytesValue();
      else if(pbm || pgm)readStringValue();
      else if(ppm)readStringsValue();
    }catch(Exception e){
      e.printStackTrace();
      //l'erreur est transmise : l'image n'est pas complete
      throw e;
    }
  }

  /**
   * Procedure permettant le traitement d'une ligne de donnees
   * en fonction de la taille de la ligne et du format de donnees.
   */
  private void envoie(){
    //envoyer les donnees aux consommateurs
    Enumeration e=consumers.keys();
    while(e.hasMoreElements()){
      ImageConsumer ico=(ImageConsumer)e.nextElement();
      ico.setPixels(0,currentLine,width,1,ColorModel.getRGBdefault(),imageLine,0,1);
    }
  }

  /**
   * Methode permettant de transformer une suite de valeurs binaires
   * en une suite de valeurs r,v,b
   */
  private void readBitValue() throws Exception{
    if(DEBUG)System.out.println("read bit value");
    int pos=0;
    //valeur courrante lue
    int val=0;
    //masque permettant de recuperer les valeurs binaires
    int bit=0;
    currentLine=0;

    //lecture des valeurs
    while(currentLine<height){
      imageLine=new int[width];
      while(pos<width){
        val=flux.readByte();
        bit=128;
        // les bits de remplissage en fin de ligne sont ignores
        for(int i=7;i>=0 && pos<width;i--){
          imageLine[pos]=((~val&bit)>>i)*255;
          imageLine[pos]=imageLine[pos]|(imageLine[pos]<<8)|(imageLine[pos]<<16)|(255<<24);
          pos++;
          bit=bit/2;
        }
      }
      if(DEBUG)System.out.println("new ligne");
      pos=0;
      envoie();
      currentLine++;
    }
  }

  /**
   * Cette methode sert a la lecture de donnees en format "Raw Bytes"
   * et à leur conversion en couleurs RGB
   */
  private void readByteValue() throws Exception{
    float intens=255f/intensite;
    if(DEBUG)System.out.println("read byte value");
    int pos=0;
    //tableau courrant contenant les valeurs lues
    byte[] valeurs=new byte[width];
    currentLine=0;

    //lecture des valeurs
    while(currentLine<height){
      imageLine=new int[width];
      flux.readFully(valeurs);
      while(pos<width){
        int val=(int)((valeurs[pos]&0xFF)*intens);
        imageLine[pos]=val|(val<<8)|(val<<16)|(255<<24);
        pos++;
      }
      if(DEBUG)System.out.println("new ligne");
      envoie();
      currentLine++;
      pos=0;
    }
  }

  /**
   * Cette methode sert a la lecture de donnees en format "Raw Bytes" RGB
   * et à leur conversion en couleurs RGB
   */
  private void readBytesValue() throws Exception{
    float intens=255f/intensite;
    if(DEBUG)System.out.println("read bytes value intensite:"+intens);
    int pos=0;
    //tableau courrant contenant les valeurs lues
    byte[] valeurs=new byte[width*3];
    currentLine=0;

    //lecture des valeurs
    while(currentLine<height){
      imageLine=new int[width];
      flux.readFully(valeurs);
      while(pos<width){
        int r=(int)((valeurs[pos*3]&0xFF)*intens);
        int g=(int)((valeurs[pos*3+1]&0xFF)*intens);
        int b=(int)((valeurs[pos*3+2]&0xFF)*intens);
        imageLine[pos]=b|(g<<8)|(r<<16)|(255<<24);
        pos++;
      }
      if(DEBUG)System.out.println("new ligne");
      envoie();
      currentLine++;
      pos=0;
    }
  }

  /**
   * Methode permettant de lire des donnees sous forme de chaines
   * de caracteres, converties ensuite en valeurs numeriques grace a
   * la valeur d'intensite.
   */
  private void readStringValue() throws Exception{
    float intens=255f/intensite;
    if(DEBUG)System.out.println("read string value avec intensite: "+intens);
    int pos=0;
    //valeurs de la ligne de texte qui restent a lire
    String info=null;

    //on recupere les valeurs des pixels
    currentLine=0;
    while(currentLine<height){
      imageLine=new int[width];
      while(pos<width){
        //recupere les donnees dans un string
        if(info==null || info.length()==0)info=flux.readLine().trim();
        //recupere la valeur courrante
        while(info!=null && info.length()>0 && pos<width){
          //recupere l'indice du prochain espace (en PBM un chiffre par pixel, espaces facultatifs)
          int i=pbm?1:info.indexOf(' ');
          if(i>0){
            imageLine[pos]=(int)(intens*Integer.parseInt(info.substring(0,i)));
            info=info.substring(i).trim();
          }else if(i==-1){
            if(DEBUG)System.out.print("fin de ligne du fichier ligne"+currentLine+" pos "+pos);
            imageLine[pos]=(int)(intens*Integer.parseInt(info));
            info=null;
          }
          //en PBM un 1 est noir et un 0 est blanc
          if(pbm)imageLine[pos]=255-imageLine[pos];
          imageLine[pos]=imageLine[pos]+(imageLine[pos]<<8)+(imageLine[pos]<<16)+(255<<24);
          pos++;
        }
        if(DEBUG)System.out.println("new ligne");
      }
      envoie();
      currentLine++;
      pos=0;
    }
  }

  /**
   * Methode permettant de lire des donnees sous forme de valeurs
   * r,v,b, suivant le format "data friendly ASCII", i.e les valeurs
   * 4 321 23 23 25 996 ne sont pas explicitees a la ligne.
   */
  private void readStringsValue() throws Exception{
    float intens=255f/intensite;
    if(DEBUG)System.out.println("read strings value intensite:"+intens);
    int pos=0;
    //valeurs charge
    int r=0,g=0,stade=0,val=0;

    //on lit le debut des valeurs
    String info=null;
    currentLine=0;
    imageLine=new int[width];
    while(currentLine<height){
      while(pos<width){
        if(info==null || info.length()==0)info=flux.readLine().trim();
        while(info!=null && info.length()>0 && pos<width){
          int i=info.indexOf(' ');
          if(i>0){
            val=(int)(intens*Integer.parseInt(info.substring(0,i)));
            info=info.substring(i).trim();
          }else if(i==-1){
            if(DEBUG)System.out.print("fin de ligne du fichier");
            val=(int)(intens*Integer.parseInt(info));
            info=null;
          }
          //on charge le bon stade
          if(stade==0){
            r=val;
            stade++;
          }else if(stade==1){
            g=val;
            stade++;
          }else{
            imageLine[pos]=val+(g<<8)+(r<<16)+(255<<24);
            pos++;
            stade=0;
          }
        }
      }
      if(DEBUG)System.out.println("new ligne");
      envoie();
      currentLine++;
      pos=0;
    }
  }
}
