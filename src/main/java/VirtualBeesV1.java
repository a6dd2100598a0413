import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

public class VirtualBeesV1 extends PApplet {
	
	int dimJanela = 600;
	int nLuzes = 6;
	int nAcesas = 18;
	int nBbv = 25;
	int margem = 40;
	int disBbv = 350;
	int dimPlaca = dimJanela - 2*margem; // dimensao da placa que prende as luzes
	int espLuzes = dimPlaca / (nLuzes+1);
	int nActivas = nBbv;
	int RAIO = 20;
	int[][] estado = new int[nLuzes][nLuzes];
	int APAGADA = 0;
	int ACESA = 1;
	int INTENSA = 2;
	int periodo = 5; // em segundos
	int contFrames = 0;
	int frameRat = 30;
	// cores
	int luzApagada = color(200);
	int[][] coresAcesas = new int[nLuzes][nLuzes];
	int[][] coresIntensas = new int[nLuzes][nLuzes];
	int RED = 0, GREEN = 1, BLUE = 2;
	int RED_A = color(200,0,0);
	int RED_I = color(255,0,0);
	int GREEN_A = color(0,200,0);
	int GREEN_I = color(0,255,0);
	int BLUE_A = color(0,0,100);
	int BLUE_I = color(0,0,255);
	// objectos
	Bbv[] bbvs = new Bbv[nBbv];
	
	// Parâmetros que afectam o comportamento das bbvs
	int distCol = 20; // distância de colisão (entre centros)
	
	public void settings() 
	{
		size(dimJanela,dimJanela,P3D);
	}
	
	public void setup() 
	{
		
		/* 
		 O sistema de coordenadas é esquerdo pelo que a posição (0,0,0) corresponde
		 ao topo à esquerda da janela.
		 
		 */
		 
		frameRate(frameRat);
		
		// inicializar as luzes
		int k=0, lin, col;
		int corIdx = 0;
		while(k<nAcesas){
			// escolher posição aleatória
			do {
				// Maps a uniform float in [-0.5, 5.4) to an integer 0..5, 5 a little less often; the -0.1
				// keeps round() from ever yielding nLuzes. The loop needs nAcesas <= nLuzes*nLuzes
				// (18 <= 36) or it never ends.
				lin = round(random(-0.5f, (nLuzes-0.5f) -0.1f) );
				col = round(random(-0.5f, (nLuzes-0.5f) -0.1f) );
			} while (estado[lin][col]!=APAGADA);
				
			// Every chosen light starts INTENSA, never ACESA, so the ACESA branches elsewhere only
			// matter if some state is set to ACESA later.
			estado[lin][col] = INTENSA;
			if(corIdx==RED){
				coresAcesas[lin][col] = RED_A;
				coresIntensas[lin][col] = RED_I;
			} else if(corIdx==GREEN){
				coresAcesas[lin][col] = GREEN_A;
				coresIntensas[lin][col] = GREEN_I;
			} else if(corIdx==BLUE) {
				coresAcesas[lin][col] = BLUE_A;
				coresIntensas[lin][col] = BLUE_I;
			}
			// Colours are dealt in turn red, green, blue, so 18 lights give six of each.
			corIdx = (corIdx+1)%3;	
			k++;
		}
		
		// inicializar as bbvs
		k=0;
		while(k<nBbv){
			int color = color(0);
			// Bees are dealt colours the same way: 25 bees give 9 red, 8 green, 8 blue.
			switch (k%3) {
			case 0:
				color = RED_A;
				break;
			case 1:
				color = GREEN_A;
				break;
			case 2:
				color = BLUE_A;
				break;
			default:
				break;
			}
			bbvs[k] = new Bbv(color);	
			k++;
		}
	}
	
	public void draw() 
	{
		
		background(200);
		
		// criar jardim
		pushMatrix();
		translate(dimJanela/2,dimJanela/2,-40);
		noStroke();
		fill(150,75,0);
		box(dimPlaca,dimPlaca,-40);
		popMatrix();
		
		// mudar referencia para o canto superior esquerdo da placa
		translate(margem,margem,0);
		
		// fazer luzes intensas piscar
		// (os efeitos da activação são tratados na classe Bbv)
		contFrames++;
		// With 30 frames per second and a period of 5, intense colours rotate every 150 frames,
		// assuming the real frame rate keeps up.
		if(contFrames % (frameRat*periodo) == 0){
			for(int linha = 0; linha<nLuzes; linha++){
				for(int coluna = 0; coluna<nLuzes; coluna++){
					if(estado[linha][coluna]!=APAGADA){
						// Each intense light advances red -> green -> blue -> red, so the set of
						// colours present never changes, only where they sit.
						if(coresIntensas[linha][coluna]==RED_I)
							coresIntensas[linha][coluna] = GREEN_I;
						else if(coresIntensas[linha][coluna]==GREEN_I)
							coresIntensas[linha][coluna] = BLUE_I;
						else if(coresIntensas[linha][coluna]==BLUE_I)
							coresIntensas[linha][coluna] = RED_I;	
					}	
				}	
			}
		}
		
		// desenhar luzes
		noStroke();
		lights();
		for(int linha = 0; linha<nLuzes; linha++){
			for(int coluna = 0; coluna<nLuzes; coluna++){
				
				pushMatrix();
				// Row index drives x and column drives y; sobreEsfera and calcAcl use the same
				// mapping, and all three must agree.
				translate(espLuzes*(linha+1),espLuzes*(coluna+1),0);
				if(estado[linha][coluna] == APAGADA){
					fill(luzApagada);
					sphere(RAIO);
				} else if(estado[linha][coluna] == ACESA){
					fill(coresAcesas[linha][coluna]);
					sphere(RAIO);
				} else if(estado[linha][coluna] == INTENSA){
					fill(coresIntensas[linha][coluna]);
					sphere(RAIO);
				}
				popMatrix();
			}
		}
		
		// Actualizar e desenhar bbvs
		for(int idx=0; idx<nBbv; idx++){
			// testar se a bbv toca em outras bbvs
			if(bbvs[idx].activa){
				// Starting at idx+1 tests each pair once, and a bee that has gone inactive collides
				// no more, so a colliding pair lowers nActivas by exactly 2.
				for(int outro=idx+1; outro<nBbv && bbvs[idx].activa; outro++){
					if(bbvs[outro].activa){ // o outro tem de estar activo tambem
						// Same-colour bees pass through each other; only mixed colours knock each
						// other out.
						if(bbvs[idx].cor != bbvs[outro].cor && bbvsColidem(idx,outro)){
							// estas perdem as caracteristicas
							nActivas-=2;
							bbvs[idx].activa = false;
							bbvs[outro].activa = false;
							// passam a cair com a aceleracao da gravidade
							bbvs[idx].acl = new PVector(0,9.8f,0);
							bbvs[outro].acl = new PVector(0,9.8f,0);
						}
					}
				}
			}
			
			// as bbvs inactivas param depois de cairem para la do fundo da placa
			if( !bbvs[idx].activa && bbvs[idx].pos.y >= dimPlaca && bbvs[idx].vel.mag()!=0f ){
				bbvs[idx].acl.mult(0f);
				bbvs[idx].vel.mult(0f);
			}
			
			bbvs[idx].actualizar();
			bbvs[idx].desenhar();
			
		}
		
		// texto (aparece fora da placa para melhor visualizacao)
		PFont font = loadFont("CS-20.vlw");
		pushMatrix();
		translate(-margem,-margem);
		textFont(font,18);
		text("Active Bees: "+str(nActivas)+"/"+str(nBbv), 30,25);
		int[] tempo = converterTempo(millis()); // uma so leitura do relogio para minutos e segundos
		int minutos = tempo[0];
		String minStr = str(minutos);
		if(minutos<10) minStr = "0"+minStr;
		int segundos = tempo[1];
		String segStr = str(segundos);
		if(segundos<10) segStr = "0"+segStr;
		text(minStr + ":" + segStr, 500,25);
		popMatrix();
	}
	
	public boolean sobreEsfera(int lin, int col){
		// The margin is added back because the mouse is in window coordinates, not board
		// coordinates.
		int x = margem + espLuzes*(lin+1);
		int y = margem + espLuzes*(col+1);

		float dx = x - mouseX;
		float dy = y - mouseY;
		
		// Only x and y are compared, so the click test ignores depth and perspective.
		if(sqrt(sq(dx)+sq(dy))<RAIO)
			return true;
		else
			return false;
	}
	
	public void mousePressed( ){
		int linha, coluna;
		for(linha=0; linha<nLuzes; linha++){
			for(coluna=0; coluna<nLuzes; coluna++){
				if(sobreEsfera(linha,coluna)){
					// apagar se intensa
					if(estado[linha][coluna]==INTENSA){
						int corTemp = coresIntensas[linha][coluna];
						int linhaLivre = linha;
						int colunaLivre = coluna;
						// If the clicked light is free already the loop is skipped; otherwise it
						// searches for a random free light, which must exist because 18 of 36 are
						// lit.
						while(estado[linhaLivre][colunaLivre]!=APAGADA){
							linhaLivre = round(random(-0.5f, (nLuzes-0.5f) -0.1f) );
							colunaLivre = round(random(-0.5f, (nLuzes-0.5f) -0.1f) );
						}
						coresIntensas[linhaLivre][colunaLivre] = corTemp;
						// The clicked light is turned off only after the target is chosen, so the
						// search can never pick the light being moved.
						estado[linha][coluna] = APAGADA;
						estado[linhaLivre][colunaLivre] = INTENSA;
					}
				}
			}
		}
	}
	
	public boolean bbvsColidem(int i, int j){
		float dx = bbvs[j].pos.x - bbvs[i].pos.x; 
		float dy = bbvs[j].pos.y - bbvs[i].pos.y;
		if(sqrt(sq(dx)+sq(dy))<=distCol)
			return true;
		else
			return false;
	}
	
	public int[] converterTempo(int tempoMillis){
		int [] mS = new int[2];
		// Integer division truncates, e.g. 125000 ms -> 125 s -> 2 minutes and 5 seconds.
		int segundos = tempoMillis/1000;
		int minutos = segundos/60;
		segundos = segundos%60;
		mS[0] = minutos; mS[1] = segundos;
		return mS;
	}
	
	class Bbv {
		
		PVector pos;
		PVector vel;
		PVector acl;
		
		boolean activa = true;
		int velMax = 5;
		int alturaBbv = 40;
		int comprimento = 15;
		int larguraRect = 2;
		int raioMaior = 10;
		int raioMenor = 5;
		int cor;
		int corComplA; // refere-se a cor da luz acesa que esta bbv tambem atrai
		int corComplI; // idem mas para luz intensa
		
		int atrAcesa = 5;
		int atrIntensa = 10;
		
		Bbv(int cor){
			this.cor = cor;
			// Inicializar posição
			if(this.cor==BLUE_A){
				corComplA = BLUE_A;
				corComplI= BLUE_I;
				pos = new PVector( (dimPlaca-disBbv)/2, dimPlaca/2+sqrt(3)*disBbv/4 , alturaBbv);
			} else if (this.cor == RED_A){
				corComplA = RED_A;
				corComplI = RED_I;
				pos = new PVector( dimPlaca/2, dimPlaca/2-sqrt(3)*disBbv/4, alturaBbv);
			} else if (this.cor==GREEN_A){
				corComplA = GREEN_A;
				corComplI = GREEN_I;
				pos = new PVector( (dimPlaca+disBbv)/2, dimPlaca/2+sqrt(3)*disBbv/4, alturaBbv);
			}
			// Inicializar outros vectores
			vel = new PVector( random(-velMax, velMax), random(-velMax, velMax), 0 );
			acl = new PVector(0,0,0);
		}
		
		public void calcAcl(){
			for(int linha = 0; linha<nLuzes; linha++){
				for(int coluna = 0; coluna<nLuzes; coluna++){
					float dx = espLuzes*(linha +1) - pos.x;
					float dy = espLuzes*(coluna +1) - pos.y;
					// vector na direcao da luz
					PVector dir = new PVector(dx, dy);
					PVector forca;
					// se a luz acesa for da cor desta bbv, atrair fracamente
					if(estado[linha][coluna]==ACESA && coresAcesas[linha][coluna]==corComplA){
						// Pull strength falls as 1/distance: a same-coloured intense light 100 px
						// away adds 10/100 = 0.1 per frame. A bee exactly on a light gives zero
						// length and a non-finite value.
						float fator = atrAcesa/dir.mag();
						dir.normalize();
						dir.mult(fator);
						forca = new PVector(dir.x, dir.y,0);
					} else if(estado[linha][coluna]==INTENSA && coresIntensas[linha][coluna]==corComplI){ // mesma coisa para luz intensa
						float fator = atrIntensa/dir.mag();
						dir.normalize();
						dir.mult(fator);
						forca = new PVector(dir.x, dir.y,0);
					} else {
						forca = new PVector(0,0,0); // ou seja, nenhuma accao
					}
					// accumular acelerações
					acl.add(forca); 
				}	
			}
			
		}
		
		public void actualizar(){
			if(activa){
				calcAcl(); // Actualizar (calcular) aceleração
				vel.add(acl); // Actualizar velocidade
				vel.limit(velMax);
				pos.add(vel); // Actualizar posição
				manterNaPlaca();	
				// Acceleration is cleared after each step so calcAcl adds onto zero next frame.
				acl.mult(0f); // Colocar aceleração a zero (base de accumulação)
			} else {
				// nao considerar a atraccao e nao reduzir aceleraçao (entrar na terra)
				vel.add(acl); // Actualizar velocidade
				// The cap of velMax bounds the fall speed even under 9.8 per frame.
				vel.limit(velMax);
				pos.add(vel); // Actualizar posição
				
			}
		}
		
		public void desenhar(){
			// calcular angulo em que devera ser desenhada
			float angulo = vel.heading2D() + HALF_PI;
			// desenhar abelha
			fill(cor);
			stroke(255);
			pushMatrix();
			translate(pos.x, pos.y, pos.z);
			rotate(angulo);
			ellipse( -raioMaior/sqrt(2)+raioMaior/4,  -raioMaior/sqrt(2)+raioMaior/3, raioMaior, raioMaior);
			ellipse( raioMaior/sqrt(2)-raioMaior/4,  -raioMaior/sqrt(2)+raioMaior/3, raioMaior, raioMaior);
			ellipse( raioMenor/sqrt(2), raioMenor/sqrt(2), raioMenor, raioMenor);
			ellipse( -raioMenor/sqrt(2), raioMenor/sqrt(2), raioMenor, raioMenor);
			rect(-larguraRect/2, -2*comprimento/3, larguraRect, comprimento );
			popMatrix();
			
		}
		
		public void manterNaPlaca(){
			// Positions are held margem/2 inside the board on each side, i.e. between 21 and 499
			// with the default sizes.
			if(pos.x<=margem/2)
				pos.x = margem/2 + 1;
			else if(pos.x >= dimPlaca-margem/2)
				pos.x = dimPlaca-margem/2 -1;
			if(pos.y<=margem/2)
				pos.y = margem/2 +1;
			else if(pos.y >= dimPlaca-margem/2)
				pos.y = dimPlaca-margem/2 -1;
		}
	}
	
	static public void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "VirtualBeesV1" });
	}
}
