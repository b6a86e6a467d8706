/*
 * Formats a plain-text receipt for one punch and sends it to the Bluetooth printer in a single
 * print call. The company is read from the database by the punch's company id on each print. The
 * employee, PIS, date, time, service address and NSR come from the RepnBatida. Lines are separated
 * by newline characters.
 */
package br.com.renlavio.ponto.PrintComprovante;

import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.RepnBatida;

import genericFutura.bluetooth.BluetoothPrinter;

/**
 * Comprovante de registro de ponto impresso na impressora Bluetooth.
 */
public class BluetoothPrinterComprovantePonto {

    private final BluetoothPrinter mBluetoothPrinter;
    private final RepnBatida mRepnBatida;

    public BluetoothPrinterComprovantePonto(BluetoothPrinter bluetoothPrinter, RepnBatida repnBatida) {
        this.mBluetoothPrinter = bluetoothPrinter;
        this.mRepnBatida = repnBatida;
    }

    public void print() throws Exception {

        CadastroPontoEmpresa empresa = new CadastroPontoEmpresa();
        empresa.LoadDB(mRepnBatida.getEmpresaInteger());

        CadastroPontoFuncionario funcionario = mRepnBatida.getFuncionario();

        // Values are concatenated as they are, so a null field prints as the word null.
        String texto = "COMPROVANTE DE REGISTRO DE PONTO\n"
                + "--------------------------------\n"
                + empresa.getRazaoSocial() + "\n"
                + "CNPJ: " + empresa.getCnpjCPF() + "\n"
                + mRepnBatida.getEndPrestacaoServico() + "\n"
                + "--------------------------------\n"
                + "Funcionario: " + funcionario.getRazaoSocial() + "\n"
                + "PIS: " + mRepnBatida.getPIS() + "\n"
                + "Data: " + mRepnBatida.getDataFormatada() + "\n"
                + "Hora: " + mRepnBatida.getHoraFormatada() + "\n"
                + "NSR: " + mRepnBatida.getNsrMobile() + "\n";

        mBluetoothPrinter.print(texto);
    }
}
