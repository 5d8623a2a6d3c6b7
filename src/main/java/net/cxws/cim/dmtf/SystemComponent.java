package net.cxws.cim.dmtf;

/**
 * CIM_SystemComponent (association).
 */
public interface SystemComponent extends Component
{
}
