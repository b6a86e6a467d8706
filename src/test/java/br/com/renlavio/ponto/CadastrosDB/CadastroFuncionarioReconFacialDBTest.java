/*
 * Checks that re-registering an employee's faces replaces the earlier ones, and that the listing
 * returns only faces of active employees. Setup saves empresa 3, a Repn bound to it and two
 * employees, 10 with status 1 and 11 with status 0. Each gets faces whose data may carry a model
 * tag. After recadastrar, the list holds just the three new faces of employee 10, in the order of
 * the returned ids, with the tag removed from the data. A second call with untagged data again
 * leaves three rows.
 */
package br.com.renlavio.ponto.CadastrosDB;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroFuncionarioReconFacial;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.Repn;

@RunWith(RobolectricTestRunner.class)
public class CadastroFuncionarioReconFacialDBTest {

	@Test
	public void recadastrarInativaOsAntigosEGetAllListaSoOsAtivosDoModelo() throws Exception {
		CadastroPontoEmpresa empresa = new CadastroPontoEmpresa();
		empresa.setId(3);
		empresa.setChk_empresa(true);
		empresa.Save();
		Repn repn = new Repn();
		repn.Novo();
		repn.setSenhaAdmin("1234");
		repn.setEmpresaInteger(3);
		repn.Save();
		FuturaMobilePontoApplication.getRepnRefresh();

		// The face of employee 11 is tagged like the new ones, so only its status 0 can keep it
		// out of the list.
		funcionario(10, 1);
		funcionario(11, 0);
		rosto(10, "<modelo:InsightFace>[0.1]");
		// Before recadastrar, employee 10 has one tagged and one untagged face; neither is among
		// the three rows listed afterwards.
		rosto(10, "[0.2]");
		rosto(11, "<modelo:InsightFace>[0.3]");

		CadastroFuncionarioReconFacialDB db = new CadastroFuncionarioReconFacialDB();
		List<Long> ids = db.recadastrar(10, Arrays.asList("<modelo:InsightFace>[1]", "<modelo:InsightFace>[2]", "<modelo:InsightFace>[3]"));

		List<HashMap<String, String>> rostos = db.getAll();
		assertEquals(3, rostos.size());
		for (int i = 0; i < 3; i++) {
			// ids.get(i) must match the i-th row, so getAll returns the new faces in the order
			// recadastrar saved them, with IdRosto as text.
			assertEquals(ids.get(i).toString(), rostos.get(i).get("IdRosto"));
			// The stored data comes back without the model tag, e.g. "<modelo:InsightFace>[1]" is
			// read as "[1]".
			assertEquals("[" + (i + 1) + "]", rostos.get(i).get("dadosRosto"));
			assertEquals("10", rostos.get(i).get("id"));
		}
		// Faces without a model tag replace those of the configured model.
		db.recadastrar(10, Arrays.asList("[4]", "[5]", "[6]"));
		assertEquals(3, db.getAll().size());
	}

	private static void funcionario(int id, int status) throws Exception {
		CadastroPontoFuncionario func = new CadastroPontoFuncionario();
		func.Novo();
		func.setId(id);
		func.setEmpresa(3);
		func.setStatusInteger(status);
		func.setUtilizaPontoMobileInteger(1);
		func.Save();
	}

	private static void rosto(int funcionario, String dados) throws Exception {
		CadastroFuncionarioReconFacial rosto = new CadastroFuncionarioReconFacial();
		rosto.setCadastroInteger(funcionario);
		rosto.setDadosRosto(dados);
		new CadastroFuncionarioReconFacialDB().save(rosto);
	}
}
