/*
 * Round-trip tests for the registration records: each saves a Repn, Email or employee and reads it
 * back through a fresh object. The assertions pin how values change on the way. The Repn
 * description comes back trimmed and upper-cased, while the admin password keeps its case and
 * trailing space. An employee imported from a server JSON row has its name upper-cased, its S/N
 * flags turned into booleans and its integer mode mapped to an enum. The BaseDados change counter
 * reads 1 after the plain Repn Save and 0 after Save(true, false) of the imported row.
 */
package br.com.renlavio.ponto.Cadastro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.embarcadero.javaandroid.TJSONObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import futura.android.basedados.br.BaseDados;

@RunWith(RobolectricTestRunner.class)
public class CadastroTest {

	@Test
	public void repnSalvoVoltaComOsValores() throws Exception {
		Repn repn = new Repn();
		repn.Novo();
		repn.setDescricao(" rep loja ");
		repn.setSenhaAdmin("aB1 ");
		repn.setCaracteresPis(Repn.REPCaracteresPis.DOZE_CARACTERES);
		repn.setMobileBatidaReconFacial(true);
		// The time zone is stored from the enum's ordinal and read back as the enum constant ACRE.
		repn.setFusoHorarioInteger(Repn.RepFusoHorario.ACRE.ordinal());
		repn.Save();

		Repn lido = FuturaMobilePontoApplication.getRepnRefresh();
		assertEquals(repn.getId(), lido.getId());
		assertEquals("REP LOJA", lido.getDescricao());
		assertEquals("aB1 ", lido.getSenhaAdmin());
		assertEquals(Repn.REPCaracteresPis.DOZE_CARACTERES, lido.getCaracteresPis());
		assertTrue(lido.getMobileBatidaReconFacial());
		assertEquals(Repn.RepFusoHorario.ACRE, lido.getFusoHorario());
		assertEquals(1, BaseDados.getInstance().getUltimoIDChangeDataBase());
	}

	@Test
	public void emailSalvoVoltaComAPrioridade() throws Exception {
		Email email = new Email();
		email.setId(1);
		email.setPrioridadeInteger(2);
		email.Save(true, false);

		Email lido = new Email();
		assertTrue(lido.LoadDB(1));
		assertEquals(Integer.valueOf(2), lido.getPrioridadeInteger());
	}

	@Test
	public void loadFromJSONImportaLinhaDoServidor() throws Exception {
		CadastroPontoFuncionario func = new CadastroPontoFuncionario();
		// Keys are the server's upper-case column names; UTILIZA_PONTO_MOBILE 2 is read back below
		// as SOMENTE_PONTO_MOBILE, and CODIGO_CARTAO is given as JSON null.
		func.loadFromJSON(new TJSONObject(new JSONObject("{\"ID\":7,\"RAZAO_SOCIAL\":\"Maria Silva\",\"STATUS\":1,"
				+ "\"CHK_FUNCIONARIO\":\"S\",\"CHK_SINCRONIZAR_REP\":\"N\",\"UTILIZA_PONTO_MOBILE\":2,\"FK_EMPRESA\":3,"
				+ "\"DATA_ADMISSAO\":\"2020-01-02\",\"CODIGO_CARTAO\":null,\"LOG\":0}")));
		func.Save(true, false);

		CadastroPontoFuncionario lido = new CadastroPontoFuncionario();
		// Read back by a raw condition on _id, which matches the ID 7 taken from the JSON.
		assertTrue(lido.LoadDB(" _id = '7'"));
		assertEquals("MARIA SILVA", lido.getRazaoSocial());
		assertTrue(lido.getChk_funcionario());
		assertEquals(false, lido.getChk_sincronizar_rep());
		assertEquals(CadastroPontoFuncionario.UtilizaPontoMobileTipo.SOMENTE_PONTO_MOBILE, lido.getUtilizaPontoMobile());
		assertEquals(Integer.valueOf(3), lido.getEmpresa());
		assertEquals("2020-01-02", futura.android.util.br.FuncoesUteis.fastFormatDate(lido.getData_admissao()));
		assertEquals(0, BaseDados.getInstance().getUltimoIDChangeDataBase());
	}

	@Test
	public void empresaDesconhecidaNoRepn() {
		try {
			new Repn().setEmpresaInteger(99);
			// fail() throws an AssertionError, which is not an Exception, so it escapes the catch
			// below and fails the test if the setter returned normally.
			fail();
		} catch (Exception e) {
			assertEquals("Empresa não encontrada", e.getMessage());
		}
	}
}
