package com.garlezo.app

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.app.databinding.ItemDeviceBinding

/**
 * Readers found by the device scan, one row each: the name saved for the address, else the
 * advertised name, and the address. A tap hands the device to onDeviceClick.
 */
class DeviceAdapter(
    private val preferenceManager: PreferenceManager,
    private val onDeviceClick: (BluetoothDevice) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    private val devices = mutableListOf<BluetoothDevice>()

    class ViewHolder(val binding: ItemDeviceBinding) : RecyclerView.ViewHolder(binding.root)

    /** A device already listed (same address) is not added twice. */
    fun addDevice(device: BluetoothDevice) {
        if (devices.any { it.address == device.address }) return
        devices.add(device)
        notifyItemInserted(devices.size - 1)
    }

    fun clearDevices() {
        devices.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.binding.textViewDeviceName.text =
            preferenceManager.getGarlezoName(device.address) ?: device.name ?: device.address
        holder.binding.textViewDeviceAddress.text = device.address
        holder.itemView.setOnClickListener(ItemClickListener(0, this, device))
    }

    companion object {
        @JvmStatic
        fun handleDeviceClick(adapter: DeviceAdapter, device: BluetoothDevice, view: View) {
            adapter.onDeviceClick(device)
        }
    }
}
