/*
 * Robolectric tests of DialogConversaoInsightFace.show. One seeds a company, a Repn, a token and
 * three employees with face rows, then checks the summary and what stays stored. The other checks
 * the warning shown without a network.
 */
package br.com.renlavio.ponto.Admin

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication
import br.com.renlavio.ponto.Cadastro.CadastroFuncionarioReconFacial
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario
import br.com.renlavio.ponto.Cadastro.Repn
import br.com.renlavio.ponto.CadastrosDB.CadastroFuncionarioReconFacialDB
import br.com.renlavio.ponto.R
import br.com.renlavio.ponto.Telas
import br.com.renlavio.ponto.constantes.ConstantesPonto
import br.com.renlavio.ponto.replicador.ServidorTeste
import futura.android.basedados.br.BaseDados
import futura.android.util.br.FuncoesUteis
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.ServidorImagens

@RunWith(RobolectricTestRunner::class)
class DialogConversaoInsightFaceTest {
    @get:Rule val pasta = TemporaryFolder()

    /**
     * JUnit makes a new test instance per test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun converteQuemTemFotoEContaOsOutros() {
        val empresa = CadastroPontoEmpresa()
        empresa.setId(3)
        empresa.setChk_empresa(true)
        empresa.Save()
        val repn = Repn()
        repn.Novo()
        repn.setSenhaAdmin("1234")
        repn.setEmpresaInteger(3)
        repn.Save()
        FuturaMobilePontoApplication.getRepnRefresh()
        FuncoesUteis.setStringSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN, "TK1")
        // The image folder is named after the token stored just above.
        val imagens = pasta.newFolder("TK1", "imagens")
        // Employee 10 has a usable photo, 11 has none and 12 has a picture expected to fail,
        // matching the summary of one of each.
        for ((id, foto) in listOf(10 to "messi5.jpg", 11 to null, 12 to "sudoku.png")) {
            val func = CadastroPontoFuncionario()
            func.Novo()
            func.setId(id)
            func.setEmpresa(3)
            func.setStatusInteger(1)
            func.setUtilizaPontoMobileInteger(1)
            func.Save()
            val rosto = CadastroFuncionarioReconFacial()
            rosto.setCadastroInteger(id)
            // Each row starts in the old model format, tagged with the employee's id.
            rosto.setDadosRosto("<modelo:Facenet>[0.$id]")
            CadastroFuncionarioReconFacialDB().save(rosto)
            // Photos are saved as <id>.jpg whatever their source format. A null photo leaves that
            // employee without a file.
            foto?.let { File("/usr/share/doc/opencv-doc/examples/data/$it").copyTo(File(imagens, "$id.jpg")) }
        }

        // use closes the image server when the block ends, so waiting for the result dialog
        // happens while the server is still up.
        ServidorImagens(pasta.root).pontoApontar().use {
            DialogConversaoInsightFace.show(activity)
            ServidorTeste.esperar { Telas.dialogo() is AlertDialog }
        }
        assertEquals("Convertidos: 1\nFoto não encontrada: 1\nFalhas: 1",
            Telas.dialogo()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val rostos = CadastroFuncionarioReconFacialDB().getAll()
        // Only employee 10 is expected from getAll, with 512 comma-separated values. The count
        // below expects all three old-format rows to remain.
        assertEquals(listOf("10"), rostos.map { it["id"] })
        assertEquals(512, rostos[0]["dadosRosto"]!!.split(",").size)
        BaseDados.getInstance().select("select count(*) from cadastro_func_recon_facial where dados_rosto like ?", arrayOf("<modelo:Facenet>%"))
            .use { it.moveToFirst(); assertEquals(3, it.getInt(0)) }
    }

    @Test
    fun semConexaoAvisa() {
        // A null active network makes show warn at once. The message is read right after the call,
        // without waiting.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        DialogConversaoInsightFace.show(activity)
        assertEquals(activity.getString(R.string.SemConexaoPonto), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
