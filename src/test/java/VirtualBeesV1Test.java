/*
 * Tests a VirtualBeesV1 sketch: its grid of lights, mouse clicks, collisions between bbvs,
 * steering toward lights and time conversion. One sketch is started once and shared by the
 * window-based tests. Each of those tests pauses it with parar, changes its fields, draws exactly
 * one frame with umFrame, then inspects the state. The @AfterEach method resumes looping
 * afterwards. The last two tests build sketches that never run and call their methods directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;

class VirtualBeesV1Test {
	
	// um so sketch, a correr na sua janela (precisa de um ecra: xvfb-run em maquinas sem ele)
	static VirtualBeesV1 sketch;
	/**
	 * Set by the test thread and cleared inside draw on the sketch's own thread, so volatile keeps
	 * both sides seeing the latest value.
	 */
	static volatile boolean lerLuzes;
	/**
	 * Indexed [lin][col], with lin giving x and col giving y. For example, lin 0 is sampled at x =
	 * margem + espLuzes.
	 */
	static int[][] centros; // cor no centro de cada luz, lida no fim de um frame
	
	@BeforeAll
	static void iniciar() throws Exception {
		sketch = new VirtualBeesV1() {
			// Samples after super.draw so the pixels read belong to the finished frame.
			public void draw() {
				super.draw();
				if (lerLuzes) {
					centros = new int[nLuzes][nLuzes];
					for (int lin = 0; lin < nLuzes; lin++)
						for (int col = 0; col < nLuzes; col++)
							centros[lin][col] = get(margem + espLuzes*(lin+1), margem + espLuzes*(col+1));
					// Cleared so each request samples just one frame.
					lerLuzes = false;
				}
			}
		};
		PApplet.runSketch(new String[] { "VirtualBeesV1" }, sketch);
		// Waiting past five frames means setup and several draws have already run before any test
		// touches the sketch.
		esperar(() -> sketch.frameCount > 5);
	}
	
	@AfterEach
	void continuar() {
		// Without this, a test that stopped the sketch would leave it frozen for the next test.
		sketch.loop();
	}
	
	/**
	 * Polls every 20 ms for up to 30 s, failing the test rather than hanging if frames stop
	 * coming.
	 */
	static void esperar(BooleanSupplier condicao) throws Exception {
		long fim = System.currentTimeMillis() + 30000;
		while (!condicao.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < fim, "the sketch stopped drawing frames");
			Thread.sleep(20);
		}
	}
	
	// para o sketch e espera que o frame em curso acabe
	static void parar() throws Exception {
		// noLoop stops new frames, but one may already be in progress, so the loop waits until
		// frameCount stays unchanged for 200 ms.
		sketch.noLoop();
		int frame;
		do {
			frame = sketch.frameCount;
			Thread.sleep(200);
		} while (frame != sketch.frameCount);
	}
	
	// com o sketch parado, prepara o estado e desenha um so frame
	static void umFrame(Runnable preparar) throws Exception {
		parar();
		preparar.run();
		// The count is taken after preparar runs, so the wait only ends once the single requested
		// frame has been drawn.
		int frame = sketch.frameCount;
		sketch.redraw();
		esperar(() -> sketch.frameCount > frame);
	}
	
	static int[][] copia(int[][] a) {
		int[][] c = new int[a.length][];
		// Cloning each row gives a snapshot that later changes to the sketch's arrays cannot
		// alter.
		for (int i = 0; i < a.length; i++) c[i] = a[i].clone();
		return c;
	}
	
	@Test
	void arranqueAcendeLuzesECriaBbvs() throws Exception {
		parar();
		int apagadas = 0;
		int[] intensas = new int[3];
		for (int lin = 0; lin < sketch.nLuzes; lin++) {
			for (int col = 0; col < sketch.nLuzes; col++) {
				if (sketch.estado[lin][col] == sketch.APAGADA) {
					apagadas++;
				} else {
					assertEquals(sketch.INTENSA, sketch.estado[lin][col]);
					int cor = sketch.coresIntensas[lin][col];
					// Maps the colour to slot 0 for red and 1 for green; any other colour counts
					// as blue.
					intensas[cor == sketch.RED_I ? 0 : cor == sketch.GREEN_I ? 1 : 2]++;
				}
			}
		}
		assertEquals(18, apagadas);
		// 18 off plus 6 + 6 + 6 intense makes 36 lights, which is a 6 by 6 grid.
		assertArrayEquals(new int[] { 6, 6, 6 }, intensas);
		int[] bbvs = new int[3];
		for (VirtualBeesV1.Bbv bbv : sketch.bbvs) {
			bbvs[bbv.cor == sketch.RED_A ? 0 : bbv.cor == sketch.GREEN_A ? 1 : 2]++;
		}
		assertEquals(25, sketch.bbvs.length);
		assertArrayEquals(new int[] { 9, 8, 8 }, bbvs);
		// as luzes veem-se: nenhum centro de luz tem a cor da placa
		umFrame(() -> lerLuzes = true);
		for (int[] linha : centros)
			for (int cor : linha)
				assertNotEquals(sketch.color(150, 75, 0), cor);
		// Resumes looping and waits ten more frames to show drawing continues after the pause.
		sketch.loop();
		int frame = sketch.frameCount;
		esperar(() -> sketch.frameCount > frame + 10);
	}
	
	@Test
	void luzesIntensasRodamDeCorNoFimDoPeriodo() throws Exception {
		parar();
		int[][] estado = copia(sketch.estado);
		int[][] esperadas = copia(sketch.coresIntensas);
		for (int lin = 0; lin < sketch.nLuzes; lin++) {
			for (int col = 0; col < sketch.nLuzes; col++) {
				int cor = esperadas[lin][col];
				if (estado[lin][col] == sketch.INTENSA) {
					// Only intense lights rotate, red to green to blue and back to red.
					esperadas[lin][col] = cor == sketch.RED_I ? sketch.GREEN_I : cor == sketch.GREEN_I ? sketch.BLUE_I : sketch.RED_I;
				}
			}
		}
		// One frame short of frameRat * periodo, so the single drawn frame is the one that ends
		// the period.
		umFrame(() -> sketch.contFrames = sketch.frameRat * sketch.periodo - 1);
		assertArrayEquals(esperadas, sketch.coresIntensas);
		assertArrayEquals(estado, sketch.estado);
	}
	
	@Test
	void cliqueMudaLuzIntensaParaLuzApagada() throws Exception {
		parar();
		int lin = 0, col = 0;
		// Scans row by row. When col wraps to 0, lin advances.
		while (sketch.estado[lin][col] != sketch.INTENSA) {
			col = (col + 1) % sketch.nLuzes;
			if (col == 0) lin++;
		}
		int[][] antes = copia(sketch.estado);
		int cor = sketch.coresIntensas[lin][col];
		// Aims at the same centre the draw override samples: x comes from lin and y from col.
		sketch.mouseX = sketch.margem + sketch.espLuzes * (lin + 1);
		sketch.mouseY = sketch.margem + sketch.espLuzes * (col + 1);
		sketch.mousePressed();
		assertEquals(sketch.APAGADA, sketch.estado[lin][col]);
		int intensas = 0, acesas = 0;
		for (int l = 0; l < sketch.nLuzes; l++) {
			for (int c = 0; c < sketch.nLuzes; c++) {
				if (sketch.estado[l][c] == sketch.INTENSA) {
					intensas++;
					if (antes[l][c] == sketch.APAGADA) {
						acesas++;
						assertEquals(cor, sketch.coresIntensas[l][c]);
					}
				}
			}
		}
		// The total stays 18 because one light went off and exactly one light that was off came on
		// with the clicked colour.
		assertEquals(18, intensas);
		assertEquals(1, acesas);
		
		// clicar na luz agora apagada, ou entre luzes, nao muda nada
		int[][] depois = copia(sketch.estado);
		int[][] cores = copia(sketch.coresIntensas);
		sketch.mousePressed();
		// Half a spacing sideways lands between two light centres.
		sketch.mouseX += sketch.espLuzes / 2;
		sketch.mousePressed();
		assertArrayEquals(depois, sketch.estado);
		assertArrayEquals(cores, sketch.coresIntensas);
	}
	
	// todas as bbvs activas, paradas e afastadas umas das outras, menos as de juntas, que ficam num so ponto
	static void espalhar(int... juntas) {
		for (int k = 0; k < sketch.nBbv; k++) {
			VirtualBeesV1.Bbv bbv = sketch.bbvs[k];
			bbv.activa = true;
			bbv.pos.set(40 + 100 * (k % 5), 40 + 100 * (k / 5), bbv.alturaBbv);
			bbv.vel.set(0, 0, 0);
			bbv.acl.set(0, 0, 0);
		}
		for (int k : juntas) sketch.bbvs[k].pos.set(90, 90, sketch.bbvs[k].alturaBbv);
		sketch.nActivas = sketch.nBbv;
	}
	
	@Test
	void bbvsDeCoresDiferentesColidemECaem() throws Exception {
		VirtualBeesV1.Bbv[] bbvs = sketch.bbvs; // 0 e 3 vermelhas, 1 verde, 2 azul
		// Red 0 and green 1 share a point: both become inactive, take acceleration 9.8 in y, and
		// the active count drops from 25 to 23.
		umFrame(() -> espalhar(0, 1));
		assertFalse(bbvs[0].activa || bbvs[1].activa);
		assertEquals(new PVector(0, 9.8f, 0), bbvs[0].acl);
		assertEquals(new PVector(0, 9.8f, 0), bbvs[1].acl);
		assertEquals(23, sketch.nActivas);
		
		// Two reds at one point stay active.
		umFrame(() -> espalhar(0, 3));
		assertTrue(bbvs[0].activa && bbvs[3].activa);
		assertEquals(25, sketch.nActivas);
		
		umFrame(() -> espalhar(0, 1, 2));
		int activas = 0;
		for (VirtualBeesV1.Bbv bbv : bbvs) if (bbv.activa) activas++;
		// With three colours together, only the consistency between nActivas and the activa flags
		// is checked.
		assertEquals(activas, sketch.nActivas);
		
		// A falling bbv at y = dimPlaca moving downward must have zero velocity after one frame.
		umFrame(() -> {
			espalhar();
			bbvs[0].activa = false;
			bbvs[0].pos.y = sketch.dimPlaca;
			bbvs[0].vel.set(0, 5, 0);
			bbvs[0].acl.set(0, 9.8f, 0);
		});
		assertEquals(0, bbvs[0].vel.mag());
	}
	
	@Test
	void bbvVoaParaLuzIntensaDaSuaCorNaPlaca() {
		VirtualBeesV1 s = new VirtualBeesV1();
		float luz = s.espLuzes * 3;
		s.estado[2][2] = s.INTENSA;
		s.coresIntensas[2][2] = s.RED_I;
		
		VirtualBeesV1.Bbv parada = s.new Bbv(s.RED_A);
		parada.pos.set(luz - 100, luz, parada.alturaBbv);
		parada.vel.set(0, 0, 0);
		// From rest, 100 px left of a light of its colour, one step gives positive x velocity and
		// no y velocity.
		parada.actualizar();
		assertTrue(parada.vel.x > 0 && parada.pos.x > luz - 100);
		assertEquals(0, parada.vel.y, 1e-4);
		
		VirtualBeesV1.Bbv rapida = s.new Bbv(s.RED_A);
		rapida.pos.set(luz, luz - 100, rapida.alturaBbv);
		rapida.vel.set(0, rapida.velMax, 0);
		rapida.actualizar();
		// Already moving at velMax toward the light, its speed stays capped at velMax.
		assertEquals(rapida.velMax, rapida.vel.mag(), 1e-4);
		
		VirtualBeesV1.Bbv outraCor = s.new Bbv(s.GREEN_A);
		outraCor.pos.set(luz - 100, luz, outraCor.alturaBbv);
		outraCor.vel.set(0, 0, 0);
		outraCor.actualizar();
		assertEquals(0, outraCor.vel.mag(), 1e-6);
		assertEquals(luz - 100, outraCor.pos.x, 1e-6);
		
		// A point outside both edges is pulled back to margem/2 + 1 from the low edge and dimPlaca
		// - margem/2 - 1 on the high edge.
		outraCor.pos.set(-50, s.dimPlaca + 50, outraCor.alturaBbv);
		outraCor.manterNaPlaca();
		assertEquals(s.margem / 2 + 1, outraCor.pos.x, 1e-6);
		assertEquals(s.dimPlaca - s.margem / 2 - 1, outraCor.pos.y, 1e-6);
	}
	
	@Test
	void tempoEmMinutosESegundos() {
		// 125000 gives 125 s, which is 2 * 60 + 5, so the result is 2 minutes and 5 seconds.
		assertArrayEquals(new int[] { 2, 5 }, new VirtualBeesV1().converterTempo(125000));
	}
}
