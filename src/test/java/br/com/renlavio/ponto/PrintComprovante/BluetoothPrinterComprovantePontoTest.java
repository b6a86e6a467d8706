/*
 * Prints a time-clock receipt through a Robolectric Bluetooth stack that has one bonded device,
 * then checks either the text that reached the socket or the failure given to the listener. Setup
 * saves a company with id 3 and an employee with id 10, then builds a punch that refers to both by
 * id, so the receipt can take their names and documents from the database. Each test builds a
 * printer through the builder with a listener that appends to the shared eventos list. The list is
 * compared right after print returns, so the test expects print to finish its work before
 * returning.
 */
package br.com.renlavio.ponto.PrintComprovante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.RepnBatida;
import genericFutura.bluetooth.BluetoothPrinter;
import genericFutura.bluetooth.BluetoothPrinterBuilder;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterComprovantePontoTest {

	/**
	 * Holds the listener callbacks in the order they arrive. JUnit makes a new test instance for
	 * each test, so each test starts with an empty list.
	 */
	private final List<String> eventos = new ArrayList<>();
	private Activity activity;
	private BluetoothDevice impressora;
	private RepnBatida batida;

	@Before
	public void preparar() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		// BLUETOOTH_CONNECT is a runtime permission on recent API levels. Granting it lets the
		// printer code read the bonded devices and open a socket.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		impressora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(impressora).setName("MPT-II");
		BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		shadowOf(manager.getAdapter()).setEnabled(true);
		// MPT-II is the only bonded device, so a printer looked up by that name is found and any
		// other name is not, which the second test relies on.
		shadowOf(manager.getAdapter()).setBondedDevices(Collections.singleton(impressora));

		CadastroPontoEmpresa empresa = new CadastroPontoEmpresa();
		empresa.setId(3);
		empresa.setRazaoSocial("Padaria Boa Massa");
		empresa.setCnpjCPF("12345678000199");
		// The company and employee are saved under ids 3 and 10 so the punch below can point at
		// them through setEmpresaInteger and setFuncionarioInteger.
		empresa.Save();
		CadastroPontoFuncionario func = new CadastroPontoFuncionario();
		func.Novo();
		func.setId(10);
		func.setRazaoSocial("Maria Silva");
		func.setPis("12345678901");
		func.Save();

		batida = new RepnBatida();
		batida.Novo();
		batida.setFuncionarioInteger(10);
		batida.setPIS("12345678901");
		batida.setEmpresaInteger(3);
		batida.setEndPrestacaoServico("RUA DAS FLORES, 10");
		// The date and the time come from the same instant. The expected strings come from the
		// punch's own formatted getters, so they follow the default time zone rather than a fixed
		// value.
		batida.setData(new Date(1700000000000L));
		batida.setHora(new Time(1700000000000L));
		batida.generateUUID();
	}

	/**
	 * Builds a generic text printer for the given device name. Its listener adds "ok" on success,
	 * or "falha: " followed by the message on failure.
	 */
	private BluetoothPrinter impressora(String nome) {
		return BluetoothPrinterBuilder.getInstance()
				.setActivity(activity)
				.setDeviceName(nome)
				.setPrinterDeviceType(BluetoothPrinterBuilder.BluetoothPrinterType.GENERIC_TEXT)
				.setPrinterDeviceListener(new BluetoothPrinter.BluetoothPrinterListener() {
					@Override
					public void onBluetoothFail(String msg) {
						eventos.add("falha: " + msg);
					}

					@Override
					public void onSucesso() {
						eventos.add("ok");
					}
				})
				.build();
	}

	@Test
	public void comprovanteChegaNaImpressora() throws Exception {
		new BluetoothPrinterComprovantePonto(impressora("MPT-II"), batida).print();

		assertEquals(Collections.singletonList("ok"), eventos);
		// Reads the bytes the shadow RFCOMM socket collected for this device and UUID. They are
		// decoded as ISO-8859-1 so the receipt can be searched as plain text.
		InputStream recebido = shadowOf(impressora.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
		byte[] bytes = new byte[recebido.available()];
		recebido.read(bytes);
		String texto = new String(bytes, "ISO-8859-1");
		// The company and employee names were saved in mixed case but are expected in upper case,
		// so the receipt upper-cases them. Each line is checked with contains, so the order and
		// spacing of lines are not tested.
		for (String esperado : new String[]{"PADARIA BOA MASSA", "CNPJ: 12345678000199", "RUA DAS FLORES, 10", "MARIA SILVA",
				"PIS: 12345678901", "Data: " + batida.getDataFormatada(), "Hora: " + batida.getHoraFormatada(), "NSR: " + batida.getNsrMobile()}) {
			assertTrue(esperado + " em " + texto, texto.contains(esperado));
		}
	}

	@Test
	public void impressoraNaoPareadaAvisaFalha() throws Exception {
		new BluetoothPrinterComprovantePonto(impressora("OUTRA"), batida).print();

		// A name that is not bonded gives exactly one failure event and no "ok", and the message
		// includes the device name.
		assertEquals(Collections.singletonList("falha: Impressora OUTRA não pareada."), eventos);
	}
}
